/*
 * Each run asks the message sender to refresh its online player list.
 */
package welsara;

final class RunMethodTask implements Runnable {
   final MessageSender target;

   RunMethodTask(MessageSender target) {
      this.target = target;
   }

   @Override
   public final void run() {
      this.target.updateOnlinePlayers();
   }
}

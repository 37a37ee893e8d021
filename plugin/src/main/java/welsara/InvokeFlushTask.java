package welsara;

final class InvokeFlushTask implements Runnable {
   @Deprecated
   final MessageSender target;
   @Deprecated
   final Config plugin;

   InvokeFlushTask(Config plugin, MessageSender target) {
      this.plugin = plugin;
      this.target = target;
   }

   @Override
   public final void run() {
      // Each run reloads the active mutes held by the message sender.
      this.target.loadMutes();
   }
}

package welsara;

final class InvokeFlushTask implements Runnable {
   @Deprecated
   final MessageSender target;
   @Deprecated
   final Config config;

   InvokeFlushTask(Config config, MessageSender target) {
      this.config = config;
      this.target = target;
   }

   @Override
   public final void run() {
      // Each run reloads the active mutes held by the message sender.
      this.target.loadMutes();
   }
}

/*
 * Calls refresh() on the stored Database when run; the Config owner is kept but not read by run().
 */
package welsara;

@Deprecated
final class RefreshTask implements Runnable {
   final Database store;
   final Config owner;

   RefreshTask(Config owner, Database store) {
      this.owner = owner;
      this.store = store;
   }

   @Override
   public final void run() {
      this.store.refresh();
   }
}

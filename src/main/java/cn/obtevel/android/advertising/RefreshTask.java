/*
 * A Runnable that AdController's handler posts to run refresh again after a one-second wait.
 */
package cn.obtevel.android.advertising;

final class RefreshTask implements Runnable {
    private AdController controller;

    RefreshTask(AdController adController) {
        this.controller = adController;
    }

    @Override
    public final void run() {
        this.controller.refresh();
    }
}

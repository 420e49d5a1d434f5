// Stand-in for the window-layout library's callback executor (androidx.window is not served here).
package dispatch;

public interface CallbackExecutor {
    void execute(Runnable command);
}

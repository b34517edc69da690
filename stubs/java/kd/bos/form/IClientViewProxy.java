// Stand-in for the platform's client proxy: actions sent to the browser, which the runner prints.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object parameter);

    void invokeControlMethod(String key, String method, Object... args);
}

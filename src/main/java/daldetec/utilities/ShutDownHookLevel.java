/*
 * With one constant, every registered hook runs in a single group, in the order it was registered.
 */
package daldetec.utilities;

/**
 * 关闭钩子的执行级别，按声明顺序依次执行
 */
public enum ShutDownHookLevel {
	LoggingHookLevel
}

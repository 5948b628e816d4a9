/*
 * Keeps a static registry of callbacks grouped by level, and installs a single JVM shutdown thread
 * when the class is first initialized. At exit that thread runs the levels in enum declaration
 * order and, within a level, the hooks in registration order. The map is guarded by locking on
 * itself.
 */
package daldetec.utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * JVM 退出时按级别依次执行已注册的钩子，全部执行完毕后才返回
 */
public class ShutDownBlockHook {

	public interface ShutDownRunning {
		void run();
	}

	private static final Map<ShutDownHookLevel, List<ShutDownRunning>> HOOKS = new EnumMap<ShutDownHookLevel, List<ShutDownRunning>>(
			ShutDownHookLevel.class);

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				for (ShutDownHookLevel level : ShutDownHookLevel.values()) {
					List<ShutDownRunning> levelHooks;
					synchronized (HOOKS) {
						if (!HOOKS.containsKey(level))
							continue;
						// The level's list is copied under the lock and run outside it, so a hook
						// that registers another hook neither blocks on the lock nor disturbs the
						// iteration; a hook added to this level during the run is not run.
						levelHooks = new ArrayList<ShutDownRunning>(HOOKS.get(level));
					}
					for (ShutDownRunning hook : levelHooks) {
						hook.run();
					}
				}
			}
		}));
	}

	public static void registerHook(ShutDownRunning hook, ShutDownHookLevel level) {
		synchronized (HOOKS) {
			if (!HOOKS.containsKey(level))
				HOOKS.put(level, new ArrayList<ShutDownRunning>());
			HOOKS.get(level).add(hook);
		}
	}
}

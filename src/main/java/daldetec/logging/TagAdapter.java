package daldetec.logging;

import org.slf4j.helpers.BasicMDCAdapter;

/**
 * MDC 标签适配器：每个线程一份标签表，AppenderManager 写日志时取其副本
 */
public class TagAdapter extends BasicMDCAdapter {

}

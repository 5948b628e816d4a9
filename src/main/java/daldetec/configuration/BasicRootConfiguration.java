package daldetec.configuration;

import javax.xml.bind.annotation.XmlTransient;

/**
 * 根配置基类，子类以 @XmlRootElement(name="configuration") 绑定 app.config 的根节点
 */
@XmlTransient
public abstract class BasicRootConfiguration {

}

package daldetec.http;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

/**
 * 共享一个 JAX-RS Client 的 HTTP 客户端
 */
public class PPDHttpClient {

	/**
	 * Built when the class loads; every caller shares this one Client, and nothing here ever
	 * closes it.
	 */
	private static final PPDHttpClient INSTANCE = new PPDHttpClient();

	private final Client client;

	private PPDHttpClient() {
		client = ClientBuilder.newClient();
	}

	public static PPDHttpClient getInstance() {
		return INSTANCE;
	}

	/**
	 * POST entity 到 url，应答按 responseType 读取；失败时抛出异常
	 */
	public <T> T post(String url, Entity<?> entity, Class<T> responseType) {
		return client.target(url).request().post(entity, responseType);
	}
}

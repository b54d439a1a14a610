package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalledor.upmove.servergateway.UpmoveApi;

/**
 * A working replacement of the app's API server, which can't be had: the Hessian service behind
 * servergateway.UpmoveApi, on 127.0.0.1 at a free port, with HTTP basic auth on every call and an
 * in-memory store (ApiService) seeded with its catalogue (Catalogue). It also serves the images
 * whose URLs it hands out.
 */
public class ApiServer
{
	private final HttpServer m_http;
	private final ExecutorService m_pool;
	private final ApiService m_service;
	private final HessianSkeleton m_skeleton;
	private final SerializerFactory m_serializers = new SerializerFactory(ApiServer.class.getClassLoader());

	private ApiServer() throws IOException
	{
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://127.0.0.1:" + m_http.getAddress().getPort();
		m_service = new ApiService(base + "/img/");
		Catalogue.seed(m_service);
		m_skeleton = new HessianSkeleton(m_service, UpmoveApi.class);
		m_pool = Executors.newCachedThreadPool(_r -> {
			Thread t = new Thread(_r, "apiserver");
			t.setDaemon(true);
			return t;
		});
		m_http.setExecutor(m_pool);
		m_http.createContext("/api", this::call);
		m_http.createContext("/img/", this::image);
		m_http.start();
	}

	/** Starts a server on 127.0.0.1 at a free port. */
	public static ApiServer start()
	{
		try {
			return new ApiServer();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Hessian endpoint. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + m_http.getAddress().getPort() + "/api";
	}

	public void stop()
	{
		m_http.stop(0);
		m_pool.shutdownNow();
	}

	private void call(HttpExchange _ex) throws IOException
	{
		try {
			if (!"POST".equals(_ex.getRequestMethod())) {
				reply(_ex, 405, new byte[0], "text/plain");
				return;
			}
			ApiService.Account caller = null;
			String auth = _ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = cred.indexOf(':');
				String user = colon < 0 ? cred : cred.substring(0, colon);
				String password = colon < 0 ? "" : cred.substring(colon + 1);
				caller = m_service.account(user);
				// a known user with a wrong password is refused; no known user is the anonymous caller
				if (caller != null && !caller.password.equals(password)) {
					_ex.getRequestBody().readAllBytes();
					_ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
					reply(_ex, 401, new byte[0], "text/plain");
					return;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m_service.setCaller(caller);
			try (InputStream in = _ex.getRequestBody()) {
				m_skeleton.invoke(in, out, m_serializers);
			} finally {
				m_service.setCaller(null);
			}
			reply(_ex, 200, out.toByteArray(), "application/x-hessian");
		} catch (Exception e) {
			reply(_ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private void image(HttpExchange _ex) throws IOException
	{
		String name = _ex.getRequestURI().getPath().substring("/img/".length());
		byte[] png = m_service.image(name, _ex.getRequestURI().getQuery());
		if (png == null) {
			reply(_ex, 404, new byte[0], "text/plain");
		} else {
			reply(_ex, 200, png, name.endsWith(".jpg") ? "image/jpeg" : "image/png");
		}
	}

	private static void reply(HttpExchange _ex, int _code, byte[] _body, String _type) throws IOException
	{
		_ex.getResponseHeaders().set("Content-Type", _type);
		_ex.sendResponseHeaders(_code, _body.length == 0 ? -1 : _body.length);
		try (OutputStream os = _ex.getResponseBody()) {
			os.write(_body);
		}
	}
}

/*
 * Runs NetWorkManager requests from script against a local HTTP server that is started before each
 * test and stopped after it. The server echoes the method, URI, X-Token header, Content-Type and
 * body, and the script's send helper turns each callback into one string in got. Each test
 * therefore waits for got and compares that string.
 */
package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;

import com.dratalin.framework2.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NetWorkManagerTest {
    private HttpServer server;
    private AppHost host;

    /** A server echoing the method, path, X-Token header and body; /missing answers 404, /slow after 500 ms. */
    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which the script's url later reads from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The echo is built before any delay, and a missing header appears in it as the text
            // null.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupted sleep leaves the exchange without any response.
                    return;
                }
            }
            exchange.getResponseHeaders().add("X-reply", "yes");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // send resets got to null first, so waiting on got sees only this request's callback. It
        // returns the request object so a test can cancel it.
        host = AppHost.start("net = process.bindings.NetWorkManager; url = 'http://127.0.0.1:" + server.getAddress().getPort() + "';"
                + "send = function (method, path, body) { got = null;"
                + " var req = {_method: method, _url: url + path, _body: body, _header: {'X-Token': 't1'}, _timeout: 10};"
                + " net.HTTPRequest(req, function (status, res) { got = [status.code, res.status.code, res.headers['X-reply'], res.data].join('|'); });"
                + " return req; };");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getAndPostCallBackWithStatusHeadersAndData() throws Exception {
        host.eval("send('GET', '/a?b=1', '')");
        host.waitFor("got");
        // A GET carries no Content-Type, hence null, and its empty body leaves a trailing space.
        assertEquals("200|200|yes|GET /a?b=1 t1 null ", host.eval("got").toString());
        host.eval("send('POST', '/form', 'x=1&y=2')");
        host.waitFor("got");
        // The module sends a string body as a form with an ISO-8859-1 charset.
        assertEquals("200|200|yes|POST /form t1 application/x-www-form-urlencoded; charset=ISO-8859-1 x=1&y=2", host.eval("got").toString());
    }

    @Test
    public void aFailingStatusReachesTheCallbackAndACancelledRequestNever() throws Exception {
        host.eval("send('GET', '/missing', '')");
        host.waitFor("got");
        assertEquals("404|404|yes|GET /missing t1 null ", host.eval("got").toString());
        // The server holds /slow for 500 ms and the host runs for 1000 ms, so a callback would
        // arrive if the cancel did not stop it.
        host.eval("net.HTTPRequestCancle(send('GET', '/slow', ''))");
        host.runFor(1000);
        assertEquals("null", host.eval("String(got)").toString());
    }

    @Test
    public void cancellingAfterTheResponseArrivedOrARequestNeverSentCallsNothing() throws Exception {
        host.eval("req = send('GET', '/a', '')");
        // The test sleeps instead of running the host, so the response can arrive while its
        // callback is still undelivered; the cancel must then suppress it.
        Thread.sleep(500);
        host.eval("net.HTTPRequestCancle(req)");
        host.runFor(300);
        assertEquals("null", host.eval("String(got)").toString());
        // Cancelling in the same evaluation as sending must not throw, and String(true) shows that
        // the script got past the cancel.
        assertEquals("true", host.eval("net.HTTPRequestCancle(send('PUT', '/a', '')); String(true)").toString());
    }
}

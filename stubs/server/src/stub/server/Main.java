// Stand-in servers, entry point: loads the store from seed.json and starts the backend API
// (HTTP, JDK httpserver) and the room server (WebSocket) on 127.0.0.1 only. Settings are system
// properties: stub.seed, stub.data, stub.http.port (8080), stub.room.port (8081),
// stub.prosody.config and stub.chat.host (for chat accounts, see Chat).
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Main {

    private static HttpServer server;
    private static RoomServer rooms;

    private Main() {
    }

    /** Stops what main started in this process (the tests start and stop it around each class). */
    public static void stop() throws Exception {
        server.stop(0);
        rooms.stop(1000); // bounded: stop() joins the selector while holding the server's lock, which a closing socket's onClose waits for
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = Integer.getInteger("stub.http.port", 8080);
        int roomPort = Integer.getInteger("stub.room.port", 8081);
        Store st = new Store(new File(System.getProperty("stub.seed", "stubs/server/seed.json")),
                new File(System.getProperty("stub.data", "/tmp/stubs/data")));

        Http http = new Http();
        AccountApi accounts = new AccountApi(st);
        SocialApi social = new SocialApi(st);
        HomeApi home = new HomeApi(st);
        RoomApi roomApi = new RoomApi(st, accounts, home);
        Api[] apis = {accounts, social, new PostApi(st, accounts), new ShopApi(st, social), new WalletApi(st),
                roomApi, home, new RankApi(st), new WebPages(st)};
        for (Api api : apis) {
            api.routes(http);
        }

        rooms = new RoomServer(st, new InetSocketAddress("127.0.0.1", roomPort), httpPort);
        roomApi.rooms = rooms;
        rooms.start();
        if (!rooms.listening.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the room server did not start on port " + roomPort);
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
        server.createContext("/", http);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in backend on http://127.0.0.1:" + httpPort + "/, room server on ws://127.0.0.1:" + roomPort
                + ", " + st.users.size() + " users");
    }
}

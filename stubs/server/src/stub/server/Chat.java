// Stand-in backend, chat accounts: when the backend issues a token it makes (or resets) the
// user's account on the local prosody XMPP server, username = userid, password = token, with
// `prosodyctl --config <file> register`. The config path comes from -Dstub.prosody.config, the
// server's folder from -Dstub.prosody.dir (else the environment's STUB_PROSODY_DIR).
package stub.server;

import java.util.concurrent.TimeUnit;

public final class Chat {

    private Chat() {
    }

    public static void register(String userid, String token) {
        String config = System.getProperty("stub.prosody.config", "");
        String host = System.getProperty("stub.chat.host", "localhost");
        if (config.isEmpty()) {
            return;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", config, "register", userid, host, token);
            if (System.getProperty("stub.prosody.dir") != null) {
                pb.environment().put("STUB_PROSODY_DIR", System.getProperty("stub.prosody.dir"));
            }
            Process p = pb.redirectErrorStream(true).start();
            String out = new String(Http.readAll(p.getInputStream())).trim();
            if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
                System.out.println("chat account " + userid + "@" + host + " not made: " + out);
            } else {
                System.out.println("chat account " + userid + "@" + host + " ready");
            }
        } catch (Exception e) {
            System.out.println("chat account " + userid + " not made: " + e);
        }
    }
}

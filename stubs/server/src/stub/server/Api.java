// Stand-in backend, the base of the API handler classes: the store, the caller's identity
// (refused with the app's "598" when the token is unknown) and list/page helpers.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static stub.server.Store.s;

public abstract class Api {

    protected final Store st;

    protected Api(Store st) {
        this.st = st;
    }

    /** Registers this area's routes. */
    public abstract void routes(Http http);

    /** The signed-in caller; refuses with code 598 (the app logs out on it) when there is none. */
    protected JsonObject me(Http.Req r) throws Http.Refuse {
        JsonObject u = st.userOf(r.tokens());
        if (u == null) {
            throw new Http.Refuse("598", "登录已失效，请重新登录");
        }
        return u;
    }

    /** The caller if signed in, else null. */
    protected JsonObject maybeMe(Http.Req r) {
        return st.userOf(r.tokens());
    }

    protected JsonObject userOr404(String id) throws Http.Refuse {
        JsonObject u = st.userByNumber(id);
        if (u == null) {
            throw new Http.Refuse("404", "用户不存在");
        }
        return u;
    }

    /** Users as the app's User class reads them, as seen by the viewer. */
    protected JsonArray views(List<JsonObject> users, JsonObject viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject u : users) {
            a.add(st.view(u, viewer));
        }
        return a;
    }

    /** The requested page of a list (page, num parameters). */
    protected <T> List<T> page(Http.Req r, List<T> all) {
        return Store.page(all, r.num("page", 0), r.num("num", r.num("pagesize", 20)));
    }

    protected static String img(Http.Req r, String path) {
        return path.startsWith("http") ? path : r.base() + path;
    }

    protected static boolean same(JsonObject a, String key, String value) {
        return value.equals(s(a, key));
    }
}

/* Part of the stand-in server (see StandInServer): phones, SMS codes and sessions. */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Accounts {
    public static final int BLOCKED = 109;
    public static final int EXPIRED = 117;
    public static final int INVALID_SESSION = 121;
    public static final int WRONG_CODE = 101;

    private final Random random = new Random();
    /** The last code issued for each phone. */
    private final Map<String, String> codes = new HashMap<>();
    /** The session token of each registered phone. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Phones whose account is blocked. */
    public final java.util.Set<String> blocked = new java.util.HashSet<>();

    void register(StandInServer server) {
        server.on("verify_code", this::issueCode);
        server.on("register", this::register);
        server.on("login", this::login);
        server.on("check_session", this::checkSession);
    }

    /** The code the server last sent to this phone by SMS (tests read it as a user reads the SMS). */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    private JsonObject issueCode(Map<String, String> form) {
        String phone = form.get("phone");
        if (blocked.contains(phone)) {
            return StandInServer.error(BLOCKED, "blocked");
        }
        codes.put(phone, String.format("%04d", random.nextInt(10000)));
        return StandInServer.ok(null);
    }

    private JsonObject register(Map<String, String> form) {
        String phone = form.get("phone");
        if (blocked.contains(phone)) {
            return StandInServer.error(BLOCKED, "blocked");
        }
        String code = codes.get(phone);
        if (code == null) {
            return StandInServer.error(EXPIRED, "no code was sent to this phone");
        }
        if (!code.equals(form.get("code"))) {
            return StandInServer.error(WRONG_CODE, "wrong code");
        }
        return session(phone);
    }

    private JsonObject login(Map<String, String> form) {
        String phone = form.get("phone");
        if (blocked.contains(phone)) {
            return StandInServer.error(BLOCKED, "blocked");
        }
        if (!tokens.containsKey(phone)) {
            return StandInServer.error(WRONG_CODE, "unknown phone");
        }
        return session(phone);
    }

    private JsonObject session(String phone) {
        String token = tokens.computeIfAbsent(phone, p -> Long.toHexString(random.nextLong()));
        JsonObject data = new JsonObject();
        data.addProperty("auth_token", token);
        return StandInServer.ok(data);
    }

    private JsonObject checkSession(Map<String, String> form) {
        return tokens.containsValue(form.get("auth_token")) ? StandInServer.ok(null)
                : StandInServer.error(INVALID_SESSION, "invalid session");
    }

    /** The phone whose session token this is, or null. */
    public String phoneOf(String token) {
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                return entry.getKey();
            }
        }
        return null;
    }
}

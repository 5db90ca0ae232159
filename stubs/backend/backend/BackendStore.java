package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the backend replacement (see {@link BackendServer}) keeps, in memory: accounts with their
 * passwords and web tokens, feedback, data share sessions, usage records and purchases. Every
 * method is synchronized; the HTTP and socket.io threads share one store.
 */
public final class BackendStore {

    public static final class Account {
        public String userId;
        public String name;
        public String password;
        public String userType;
        public String idToken;
        public String accessToken;
        public String registrationToken;
        public int allowanceMb;
    }

    /** Data a consumer used from an owner's share, in MB. */
    public static final class Usage {
        public String duId;
        public String consumerId;
        public String ownerId;
        public String dataShareId;
        public double mb;
        public long time;
    }

    public static final class Purchase {
        public String id;
        public String ownerId;
        public String packageName;
        public String packageType;
        public String status;
        public String token;
        public double cost;
        public long date;
    }

    public static final class Feedback {
        public String name;
        public String phoneNumber;
        public String text;
        public long time;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, Account> accounts = new HashMap<>();
    /** web token to user id; every token issued stays valid. */
    public final Map<String, String> tokens = new HashMap<>();
    /** data_share_id to the owner's user id. */
    public final Map<String, String> dataShares = new HashMap<>();
    public final List<Usage> usages = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    private final Set<String> recordedDuIds = new HashSet<>();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String randomPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public synchronized Account account(String userId) {
        return userId == null ? null : accounts.get(userId);
    }

    /** The account a web token was issued to, or null for a missing or unknown token. */
    public synchronized Account accountByToken(String webToken) {
        return webToken == null ? null : account(tokens.get(webToken));
    }

    /**
     * Finds or creates the account. A new one takes the given password, or a generated one, and
     * the starting allowance; present fields overwrite the stored ones.
     */
    public synchronized Account register(String userId, String name, String password, String userType,
                                         String idToken, String accessToken, String registrationToken) {
        Account a = accounts.get(userId);
        if (a == null) {
            a = new Account();
            a.userId = userId;
            a.password = password != null ? password : randomPassword();
            a.allowanceMb = BackendSettings.STARTING_ALLOWANCE_MB;
            accounts.put(userId, a);
        }
        if (name != null) {
            a.name = name;
        } else if (a.name == null) {
            a.name = userId;
        }
        if (userType != null) {
            a.userType = userType;
        }
        if (idToken != null) {
            a.idToken = idToken;
        }
        if (accessToken != null) {
            a.accessToken = accessToken;
        }
        if (registrationToken != null) {
            a.registrationToken = registrationToken;
        }
        return a;
    }

    public synchronized String issueToken(Account a) {
        String token = randomHex(24);
        tokens.put(token, a.userId);
        return token;
    }

    public synchronized void addFeedback(String name, String phoneNumber, String text) {
        Feedback f = new Feedback();
        f.name = name;
        f.phoneNumber = phoneNumber;
        f.text = text;
        f.time = System.currentTimeMillis();
        feedback.add(f);
    }

    public synchronized String newDataShare(Account owner) {
        String id = randomHex(12);
        dataShares.put(id, owner.userId);
        return id;
    }

    /**
     * Records usage; a du_id already recorded (the app re-sends rows it has no answer for) is not
     * counted again. Returns false for such a repeat.
     */
    public synchronized boolean addUsage(String duId, String consumerId, String ownerId, String dataShareId, double mb) {
        if (duId != null && !recordedDuIds.add(duId)) {
            return false;
        }
        Usage u = new Usage();
        u.duId = duId;
        u.consumerId = consumerId;
        u.ownerId = ownerId;
        u.dataShareId = dataShareId;
        u.mb = mb;
        u.time = System.currentTimeMillis();
        usages.add(u);
        return true;
    }

    /** MB that consumers used from this owner's shares. */
    public synchronized double sharedMb(String ownerId) {
        double mb = 0;
        for (Usage u : usages) {
            if (ownerId.equals(u.ownerId)) {
                mb += u.mb;
            }
        }
        return mb;
    }

    /** MB this consumer used from any share. */
    public synchronized double consumedMb(String consumerId) {
        double mb = 0;
        for (Usage u : usages) {
            if (consumerId.equals(u.consumerId)) {
                mb += u.mb;
            }
        }
        return mb;
    }

    public synchronized List<Usage> usagesOf(String ownerId) {
        List<Usage> list = new ArrayList<>();
        for (Usage u : usages) {
            if (ownerId.equals(u.ownerId)) {
                list.add(u);
            }
        }
        return list;
    }

    public synchronized List<Purchase> purchasesOf(String ownerId) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : purchases) {
            if (ownerId.equals(p.ownerId)) {
                list.add(p);
            }
        }
        return list;
    }

    /** Tokens earned from the shared data less the cost of the claims made. */
    public synchronized double balance(String ownerId) {
        double balance = sharedMb(ownerId) * BackendSettings.TOKENS_PER_MB;
        for (Purchase p : purchasesOf(ownerId)) {
            balance -= p.cost;
        }
        return balance;
    }

    /** Records the claim when the balance covers the item's cost; else returns null. */
    public synchronized Purchase claim(String ownerId, String[] item) {
        double cost = Double.parseDouble(item[3]);
        if (balance(ownerId) < cost) {
            return null;
        }
        Purchase p = new Purchase();
        p.id = randomHex(12);
        p.ownerId = ownerId;
        p.packageName = item[1];
        p.packageType = item[2];
        p.status = "0";
        p.token = randomHex(8);
        p.cost = cost;
        p.date = System.currentTimeMillis();
        purchases.add(p);
        return p;
    }
}

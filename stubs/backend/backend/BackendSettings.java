package backend;

/**
 * Plain settings of the backend replacement (see {@link BackendServer}): where it listens, what
 * every new account starts with, the earning rate and the catalogue of claimable items.
 */
public final class BackendSettings {

    /** Address both servers bind to; the app's server_url and server_web_socket point here. */
    public static final String HOST = "127.0.0.1";
    /** HTTP port of server_url (http://127.0.0.1:8085/). */
    public static final int HTTP_PORT = 8085;
    /** socket.io port of server_web_socket (http://127.0.0.1:8086). */
    public static final int SOCKET_PORT = 8086;

    /** Data a new account may consume from sharers, in MB (client_info's data_limit). */
    public static final int STARTING_ALLOWANCE_MB = 1024;
    /**
     * Length of a consumer's session, in minutes: client_info's session_time, which the app
     * relays as "ui" field "rt" and reads as minutes.
     */
    public static final int SESSION_MINUTES = 30;
    /** Tokens a sharer earns per MB shared (AppUtils.calculateCost's rate). */
    public static final double TOKENS_PER_MB = 0.5;
    /** Where a successful claim redirects: RevenueFragment opens the purchase history on it. */
    public static final String CLAIM_DONE_URL = "https://www.test.com/";

    /** Claimable items: id, name, package_type ("product" or "lottery"), cost in tokens. */
    public static final String[][] CATALOGUE = {
            {"recharge-20", "Mobile recharge 20", "product", "10"},
            {"recharge-50", "Mobile recharge 50", "product", "25"},
            {"headphones", "Headphones", "product", "200"},
            {"lottery-weekly", "Weekly lottery ticket", "lottery", "5"},
            {"lottery-monthly", "Monthly lottery ticket", "lottery", "20"},
    };

    private BackendSettings() {
    }
}

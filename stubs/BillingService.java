/**
 * Stand-in for the operator's billing service, which confirms that an activation SMS was paid.
 * That service cannot be reached from here, so this stand-in answers unpaid; only test code sets
 * paid.
 */
public final class BillingService {
    static boolean paid;

    public static final boolean isPaymentConfirmed(String address, String content) {
        return paid;
    }
}

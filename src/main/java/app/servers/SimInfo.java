/*
 * What the phone's SIMs say: the data SIM's operator code (MCC+MNC), operator name and country,
 * the active subscriptions as (id, MCC+MNC, carrier name) triples, and the country of an MCC.
 * Every call swallows its errors and answers "" (or an empty list, or null) instead.
 */
package app.servers;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kotlin.Triple;

/**
 * Keeps no state of its own: each method queries the telephony services afresh on every call, so
 * answers follow a change of data SIM without any refresh step.
 */
public final class SimInfo {
    private SimInfo() {
    }

    /**
     * Returns null instead of throwing when the service lookup fails; dataManager and dataSim turn
     * that null into "no SIM data".
     */
    public static TelephonyManager telephonyManager(Context context) {
        try {
            return context.getSystemService(TelephonyManager.class);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The TelephonyManager of the default data subscription, else the default one. */
    private static TelephonyManager dataManager(Context context) {
        TelephonyManager manager = telephonyManager(context);
        if (manager == null) {
            return null;
        }
        try {
            // The static call needs no manager; when no data subscription is set it yields
            // INVALID_SUBSCRIPTION_ID and the plain manager at the end is used.
            int id = SubscriptionManager.getDefaultDataSubscriptionId();
            if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                // A manager bound to the data subscription makes the SIM getters read that SIM
                // rather than whatever the unbound manager reports.
                TelephonyManager forData = manager.createForSubscriptionId(id);
                if (forData != null) {
                    return forData;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when the id is invalid, when createForSubscriptionId returns null, or when
        // either call throws.
        return manager;
    }

    public static String dataOperator(Context context) {
        return dataSim(context, TelephonyManager::getSimOperator);
    }

    public static String operatorName(Context context) {
        return dataSim(context, TelephonyManager::getSimOperatorName);
    }

    public static String simCountry(Context context) {
        // dataSim never returns null, so the upper-casing always has a string to work on; a read
        // of "gb" comes back as "GB".
        return dataSim(context, TelephonyManager::getSimCountryIso).toUpperCase(Locale.US);
    }

    /** One value of the data SIM, "" when there is none. */
    private static String dataSim(Context context, Function<TelephonyManager, String> value) {
        try {
            TelephonyManager manager = dataManager(context);
            // A null manager skips the getter, and the null read is mapped to "" on the next line.
            String read = manager != null ? value.apply(manager) : null;
            return read == null ? "" : read;
        } catch (Throwable e) {
            return "";
        }
    }

    /** Active subscriptions as Triple(Integer id, String mccmnc, String carrierName). */
    public static ArrayList subscriptions(Context context) {
        ArrayList result = new ArrayList<>();
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            // Either a null manager or a null list leaves the result empty rather than failing.
            List<SubscriptionInfo> infos = manager != null ? manager.getActiveSubscriptionInfoList() : null;
            if (infos == null) {
                return result;
            }
            for (SubscriptionInfo info : infos) {
                String code = null;
                // The string getters exist only from API 29 on and keep the digits as the SIM
                // gives them; older systems, or a null part, fall through to the integer form
                // below.
                if (Build.VERSION.SDK_INT >= 29 && info.getMccString() != null && info.getMncString() != null) {
                    code = info.getMccString() + info.getMncString();
                }
                if (code == null) {
                    // Pads the integers: an MCC of 7 and an MNC of 3 become "00703", while an MNC
                    // of 123 prints in full as "007123".
                    code = String.format(Locale.US, "%03d%02d", info.getMcc(), info.getMnc());
                }
                CharSequence name = info.getCarrierName();
                // A null carrier name is stored as "", so the third element is never null.
                result.add(new Triple(info.getSubscriptionId(), code, name == null ? "" : name.toString()));
            }
        } catch (Throwable e) {
            // Clearing on any failure means callers get either the whole list or nothing, never a
            // partial one.
            result.clear();
        }
        return result;
    }

    /** A log line: the data SIM's operator, name and country, then each active subscription. */
    public static String describe(Context context) {
        try {
            // dataOperator, operatorName and simCountry each catch their own errors, so this part
            // of the line is always built, with "" for anything unreadable.
            StringBuilder line = new StringBuilder("data=").append(dataOperator(context)).append(" '")
                    .append(operatorName(context)).append("' ").append(simCountry(context)).append(" sims=[");
            ArrayList subscriptions = subscriptions(context);
            for (int i = 0; i < subscriptions.size(); i++) {
                Triple subscription = (Triple) subscriptions.get(i);
                if (i > 0) {
                    line.append(", ");
                }
                // Each entry reads id:code 'name', for example 2:00703 'Carrier', with ", "
                // between entries.
                line.append(subscription.getFirst()).append(':').append(subscription.getSecond()).append(" '").append(subscription.getThird()).append('\'');
            }
            return line.append(']').toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** ISO country (upper case) of the code's MCC, its first three digits; "" when unknown. */
    public static String countryFor(String mccmnc) {
        try {
            // Without three characters there is no MCC to look up.
            if (mccmnc == null || mccmnc.length() < 3) {
                return "";
            }
            // Only the first three characters count, so the MNC's length does not matter; several
            // cases share one country, for example both "23415" and "23501" give "GB".
            switch (mccmnc.substring(0, 3)) {
                case "204": return "NL";
                case "208": return "FR";
                case "230": return "CZ";
                case "232": return "AT";
                case "234":
                case "235": return "GB";
                case "244": return "FI";
                case "250": return "RU";
                case "255": return "UA";
                case "262": return "DE";
                case "272": return "IE";
                case "286": return "TR";
                case "302": return "CA";
                case "310":
                case "311":
                case "312":
                case "313":
                case "314":
                case "315":
                case "316": return "US";
                case "334": return "MX";
                case "368": return "CU";
                case "370": return "DO";
                case "374": return "TT";
                case "401": return "KZ";
                case "404":
                case "405":
                case "406": return "IN";
                case "410": return "PK";
                case "412": return "AF";
                case "413": return "LK";
                case "416": return "JO";
                case "417": return "SY";
                case "418": return "IQ";
                case "419": return "KW";
                case "420": return "SA";
                case "422": return "OM";
                case "424":
                case "430":
                case "431": return "AE";
                case "427": return "QA";
                case "470": return "BD";
                case "472": return "MV";
                case "502": return "MY";
                case "525": return "SG";
                case "530": return "NZ";
                case "602": return "EG";
                case "604": return "MA";
                case "631": return "AO";
                case "639": return "KE";
                case "643": return "MZ";
                case "648": return "ZW";
                case "655": return "ZA";
                case "704": return "GT";
                case "706": return "SV";
                case "708": return "HN";
                case "722": return "AR";
                case "732": return "CO";
                // Any MCC not listed here gives "", the same answer as a short or null code.
                default: return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }
}

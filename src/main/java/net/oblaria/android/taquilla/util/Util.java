/*
 * Static helpers used across the app: a blocking form POST that returns the body or null, hex and
 * byte conversions, a random hex key, the numpad's sum of products in BigDecimal, fades that swap
 * two views, and date texts and day bounds in the default time zone. No shared mutable state is
 * kept, and each call builds its own connection, formatter or Calendar. Only the last two methods
 * are instance methods and need a Util object.
 */
package net.oblaria.android.taquilla.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the tasks and views: requests to the service, hex conversions, dates, the
 * numpad's expressions and view animations.
 */
public class Util {

    private static final String TAG = "util";

    public interface AnimationEndListener {
        public void onAnimationEnd();
    }

    /**
     * Posts query as a form to url and returns the body of the answer, or null when the request
     * fails.
     */
    public static String getRequestData(String url, String query) {
        // Kept outside the try so that finally can tell whether a connection was ever opened.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The call blocks for up to 15 s to connect and then up to 30 s per read before
            // failing into the catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // The query is sent byte for byte, so callers must URL-encode each value themselves;
            // an unencoded "&" or "+" would split or change the form fields.
            out.write(query.getBytes(StandardCharsets.UTF_8));
            out.close();
            // HttpURLConnection throws IOException here for an HTTP status of 400 or more, so
            // error answers also end as null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
            in.close();
            // Decoding only after the whole body is read keeps a UTF-8 character intact even when
            // a read ends in the middle of it.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Any Exception, including a malformed URL or a timeout, is logged with its stack
            // trace and turned into null; callers must check for null.
            Log.w(TAG, "Excepción en la petición a " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Upper-case hex of the bytes, or null for null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so (byte) 0x9A prints as "9A",
            // always two digits.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Each pair of characters gives one byte, so an odd final character is dropped: "04a1f"
        // gives {0x04, 0xA1}. A non-hex pair throws NumberFormatException and null throws
        // NullPointerException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // The cast keeps the low 8 bits, so "a1" (161) is stored as -95.
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character changes, using the default locale's upper-casing; null and ""
        // come back as they are.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * A new random key seeded with the given text, as 32 hex characters.
     */
    public static String crearClave(String seed) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The random long appended to the seed makes two calls with the same seed give
            // different keys. The 16-byte MD5 digest becomes 32 hex characters, lower-cased.
            return bytesToHex(md.digest((seed + new SecureRandom().nextLong()).getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            // A missing digest algorithm is turned into an unchecked exception, so callers need no
            // checked catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Value of a numpad expression made of numbers, "+" and "*", products first: "2*3+1.5" is
     * 7.5. An operand that is no number, such as an empty one or a lone ".", counts as 0: "5++2"
     * is 7.
     */
    public static BigDecimal eval(String expression) {
        BigDecimal total = BigDecimal.ZERO;
        // The -1 limit keeps trailing empty parts, so "3+" adds 3 and 0, and "2*" multiplies 2 by
        // an empty factor and yields 0 instead of 2.
        for (String term : expression.trim().split("\\+", -1)) {
            BigDecimal product = BigDecimal.ONE;
            for (String factor : term.split("\\*", -1)) {
                try {
                    // BigDecimal keeps decimals exact: "0.1+0.2" gives 0.3, not a binary fraction.
                    product = product.multiply(new BigDecimal(factor.trim()));
                } catch (NumberFormatException e) {
                    // Later factors keep multiplying the zero, so "2*x*3" is 0 while the other
                    // terms still add up.
                    product = BigDecimal.ZERO;
                }
            }
            total = total.add(product);
        }
        return total;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Fades view in (show) or out; other, when given, takes the opposite state.
     */
    public static void substituteView(boolean show, View view, View other, Context context) {
        substituteView(show, view, other, context, null);
    }

    public static void substituteView(final boolean show, final View view, final View other, Context context,
                                      final AnimationEndListener listener) {
        // The same AlphaAnimation object serves both directions; only its start and end opacity
        // differ.
        Animation animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        // The duration is the platform's short animation time, so it follows the device's setting.
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Final visibility is set only when the fade ends, so a fade-out stays visible
                // while it runs and then leaves the layout as GONE.
                view.setVisibility(show ? View.VISIBLE : View.GONE);
                if (other != null) {
                    other.setVisibility(show ? View.GONE : View.VISIBLE);
                }
                // The listener runs after both visibilities are set, so it sees the views in their
                // final state.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        // Set before starting because a GONE view draws nothing, so a fade-in would not be seen.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static boolean validarEmail(String email) {
        // Null gives false instead of a NullPointerException from the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getFechaCadena(long time, Locale locale) {
        // Each call builds its own SimpleDateFormat, as instances are not thread-safe. The month
        // name follows the given locale, and the time zone is the default one.
        return new SimpleDateFormat("d 'de' MMMM 'de' yyyy", locale).format(new Date(time));
    }

    public static String getFechaNumeros(long time, Locale locale) {
        return new SimpleDateFormat("dd/MM/yyyy", locale).format(new Date(time));
    }

    public static String getHoraMinNumeros(long time, Locale locale) {
        return new SimpleDateFormat("HH:mm", locale).format(new Date(time));
    }

    public static String getHoraMinSegNumeros(long time, Locale locale) {
        return new SimpleDateFormat("HH:mm:ss", locale).format(new Date(time));
    }

    /**
     * Local midnight of the day of time.
     */
    public static long getInicioDia(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Zeroing hour, minute, second and millisecond in the default time zone gives the first
        // millisecond of that local day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the day of time.
     */
    public static long getFinDia(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getInicioDia(time));
        // Adding a calendar day instead of 24 hours keeps the bound right on days with a
        // daylight-saving shift and across month ends; subtracting 1 ms gives the last millisecond
        // of the same day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /**
     * The number written in hex and read back, as the reader's length byte wants it.
     */
    public int decToHex(int dec) {
        // For non-negative input the result equals the input, e.g. 26 gives "1a", which is read
        // back as 26. A negative input gives eight hex digits such as "ffffffe6", which parseInt
        // rejects with NumberFormatException.
        return Integer.parseInt(Integer.toHexString(dec), 16);
    }

    /**
     * Text as the reader's display takes it, one ASCII byte per character.
     */
    public byte[] stringToByteArrayExterno(String text) {
        // String.getBytes replaces a character outside ASCII with '?', so "é" is sent as 0x3F.
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}

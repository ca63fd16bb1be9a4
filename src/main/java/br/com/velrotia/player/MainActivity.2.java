package br.com.velrotia.player;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    private static final String KEY_ALIAS = "live_team_refresh_v3";
    private static final String PREFS = "player_session_v3";
    private static final String AUTH_URL = "https://player-backend.example";
    private static final String MANAGED_PATH = "/functions/v1/player-managed";
    private static final String ACCOUNTS_PATH = "/rest/v1/player_accounts"
            + "?select=tenant_id,role,status,expires_at&role=eq.customer&status=eq.active";
    private static final String AUTH_PUBLIC = "YOUR_PUBLISHABLE_API_KEY";

    /**
     * Guards the encrypted session in preferences, so reads, writes, clears and refresh rotation
     * do not interleave.
     */
    static final Object TOKEN_LOCK = new Object();
    private static final int MAX_SESSION_REQUEST_BYTES = 1_000_000;

    static class ApiError extends IOException {
        final int status;
        ApiError(int status) { super("HTTP " + status); this.status = status; }
    }

    /**
     * The message is shown to the user as is.
     */
    static class CatalogError extends IOException {
        final String safe;
        CatalogError(String safe) { super(safe); this.safe = safe; }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout root;
    /**
     * Volatile because the auth worker thread reads these fields while the main thread writes
     * them.
     */
    volatile String accessToken;
    volatile String refreshToken;
    volatile long leaseUntil;
    String device;
    XC xc;
    JSONObject activeConfig;
    GridView list;
    EditText search;
    final ArrayList<Item> catalog = new ArrayList<>();
    final ArrayList<Item> shown = new ArrayList<>();
    String categoryValue = "";
    boolean details = false;
    Item detailItem;
    ArrayList<Item> detailRows;
    /**
     * Keyed by object identity, not equals(). A reloaded catalog's items are new keys, which is
     * why authenticate() clears both maps.
     */
    final Set<Item> favorites =
            Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
    final Map<Item, Long> progress = new IdentityHashMap<>();
    boolean choosingProfile = false;
    boolean profilesSynced = false;
    final ArrayList<ViewerProfile> profiles = new ArrayList<>();
    int section = 0;
    boolean watching = false;
    boolean dead = false;
    String currentQuery = "";
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    // Memory cache for artwork, bounded to 32 MiB of bitmap bytes.
    final LruCache<String, Bitmap> artCache =
            new LruCache<String, Bitmap>(33554432) {
                // Must return bytes, the same unit as the cache's maximum size.
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    CatalogMemory retainedCatalog;
    boolean heartbeatBusy = false;
    boolean authenticating = false;
    boolean catalogLoading = false;
    long nextRecoveryAt = 0L;
    boolean catalogReadyPending = false;
    String restoreProfile;
    String restoreIdentity;
    int restoreSection = 0;
    int restorePosition = 0;
    String restoreQuery = "";
    String restoreCategory = "";
    boolean restoreFromSystem = false;
    volatile long authGeneration = 0L;

    void clearRestoreState() {
        retainedCatalog = null;
        restoreIdentity = null;
        restoreProfile = null;
        restoreFromSystem = false;
        restoreSection = 0;
        restorePosition = 0;
        restoreQuery = "";
        restoreCategory = "";
    }

    /**
     * If profiles are not synced yet, this syncs them and returns without consuming the saved
     * state. The saved fields are copied to locals first because clearRestoreState() wipes them.
     * An unknown or null profile id falls back to the profile picker.
     */
    void restoreCatalogView() {
        if (!profilesSynced) {
            choosingProfile = true;
            syncProfiles(true);
            return;
        }
        String profileId = restoreProfile;
        int savedSection = restoreSection;
        int savedPosition = restorePosition;
        String savedQuery = restoreQuery;
        String savedCategory = restoreCategory;
        clearRestoreState();
        if (profileId != null) {
            for (ViewerProfile profile : profiles) {
                if (profile.id.equals(profileId)) {
                    selectProfile(profile);
                    section = savedSection;
                    currentQuery = savedQuery;
                    categoryValue = savedCategory;
                    if (search != null) search.setText(savedQuery);
                    updateCategories();
                    refresh();
                    if (list != null && savedPosition > 0) {
                        list.setSelection(savedPosition);
                    }
                    return;
                }
            }
        }
        showProfiles();
    }

    /**
     * Arguments are key/value pairs. An odd count throws on the last key. A null value leaves the
     * key out, so a null device is not sent.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            object.put(String.valueOf(values[i]), values[i + 1]);
        }
        return object;
    }

    /**
     * Redirects are not followed, and connect and read each time out after 10 s. A non-2xx status
     * throws ApiError carrying the code. A body over 1,000,000 bytes throws a plain IOException,
     * and the connection is always disconnected.
     */
    static String authRequest(String path, String method, JSONObject body, String token)
            throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(AUTH_URL + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("apikey", AUTH_PUBLIC);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new ApiError(code);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > MAX_SESSION_REQUEST_BYTES) throw new IOException();
                    output.write(buffer, 0, count);
                }
                return output.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    JSONObject managed(String action, String token, String tenant) throws Exception {
        String response = authRequest(MANAGED_PATH, "POST",
                obj("action", action, "tenant", tenant, "device", device), token);
        return new JSONObject(response);
    }

    GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Drops the write if the activity is dead or a newer authentication began since this request.
     * A late worker therefore cannot replace a newer session on disk.
     */
    void storeSession(String value, long requestedGeneration) {
        synchronized (TOKEN_LOCK) {
            if (dead || requestedGeneration != authGeneration) return;
            persistSession(value);
        }
    }

    /**
     * Creates the AES-GCM key on first use. Each encryption gets a fresh IV, which is stored
     * beside the ciphertext, and commit() writes synchronously. Any failure is swallowed, so the
     * session simply is not persisted.
     */
    void persistSession(String value) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec
                        .Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    (SecretKey) keyStore.getKey(KEY_ALIAS, null));
            byte[] encrypted =
                    cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit();
        } catch (Exception ignored) {
        }
    }

    String readSession() {
        synchronized (TOKEN_LOCK) {
            return readSessionUnlocked();
        }
    }

    /**
     * Callers must hold TOKEN_LOCK. It returns null when either value is missing or decryption
     * fails, for example with a missing key or a tag mismatch. Callers cannot tell these cases
     * from "no session".
     */
    String readSessionUnlocked() {
        try {
            String iv = getSharedPreferences(PREFS, MODE_PRIVATE).getString("iv", null);
            String token = getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", null);
            if (iv == null || token == null) return null;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    (SecretKey) keyStore.getKey(KEY_ALIAS, null),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clears the whole preferences file, IV and token together. The keystore key is kept for the
     * next session.
     */
    void forgetSession() {
        synchronized (TOKEN_LOCK) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Holds TOKEN_LOCK across the network call, so concurrent refreshes run one at a time and each
     * sees the token the previous one rotated in. A stored token wins over inputToken because it
     * may already be newer. With no token at all, or once a newer authenticate() has started or
     * the activity is dead, it throws InterruptedIOException without contacting the server.
     */
    JSONObject refreshSession(String inputToken, long requestedGeneration)
            throws Exception {
        synchronized (TOKEN_LOCK) {
            String stored = readSessionUnlocked();
            String token = stored != null ? stored : inputToken;
            if (token == null || dead || requestedGeneration != authGeneration) {
                throw new InterruptedIOException();
            }
            JSONObject response = new JSONObject(authRequest("/auth/v1/token?grant_type=refresh_token",
                    "POST", obj("refresh_token", token), null));
            String rotated = response.getString("refresh_token");
            // Persists the rotated token only if storage still holds what was read at the start.
            // If stored was null and nothing has been written since, the rotated token is saved
            // too.
            if (Objects.equals(readSessionUnlocked(), stored)) persistSession(rotated);
            return response;
        }
    }

    void resumeScreen(String message) {
        watching = false;
        details = false;
        reset();
        root.setGravity(Gravity.CENTER);
        TextView title = heading("Sua sessão está salva", 24);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView note = text(message, 15, 0xFFA9ADBC);
        note.setGravity(Gravity.CENTER);
        root.addView(note, margin(-1, -2, 12, 10, 12, 10));
        root.addView(primary("Tentar novamente", () -> {
            // Prefers the in-memory refresh token, which may be newer than the stored one.
            String stored = refreshToken != null ? refreshToken : readSession();
            if (stored == null) showLogin("Entre novamente.");
            else authenticate(null, stored, true);
        }), margin(-1, dp(52), 20, 12, 20, 0));
        // The offline downloads entry is offered only when there is no connection and offline use
        // is allowed.
        if (!OfflineStore.connected(this) && OfflineStore.allowed(this)) {
            root.addView(button("Meus downloads offline", this::launchOffline),
                    margin(-1, dp(48), 20, 8, 20, 0));
        }
        root.addView(button("Sair da conta", () -> logoutManaged("")),
                margin(-1, dp(46), 20, 10, 20, 0));
    }

    GradientDrawable premiumBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                0xFF201A17, 0xFF101116, 0xFF08090B, 0xFF08090B});
    }

    ImageView brandLogo(int radius) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.live_team_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundColor(Color.TRANSPARENT);
        return logo;
    }

    void showLogin(String errorMessage) {
        OfflineStore.revoke(this);
        watching = false;
        details = false;
        reset();
        root.setPadding(0, 0, 0, 0);
        root.setBackground(premiumBackground());
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = vertical();
        page.setBackgroundColor(Color.TRANSPARENT);
        page.setPadding(dp(24), dp(30), dp(24), dp(24));
        page.setGravity(Gravity.CENTER);
        page.addView(brandLogo(12), new LinearLayout.LayoutParams(dp(126), dp(70)));
        TextView title = heading("Seu mundo em cena.", 32);
        title.setGravity(Gravity.CENTER);
        page.addView(title, margin(-1, -2, 0, 24, 0, 0));
        TextView subtitle = text("Filmes, séries e TV ao vivo em um só lugar.", 14, 0xFFA9ADBC);
        subtitle.setGravity(Gravity.CENTER);
        page.addView(subtitle, margin(-1, -2, 0, 2, 0, 22));

        LinearLayout card = vertical();
        card.setBackground(round(0xFF191C22, 22));
        card.setPadding(dp(18), dp(20), dp(18), dp(20));
        card.addView(heading("Entrar na sua conta", 20));
        card.addView(text("E-mail", 12, 0xFFA9ADBC), margin(-1, -2, 0, 14, 0, 2));
        EditText email = field("Seu e-mail", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(email, new LinearLayout.LayoutParams(-1, dp(54)));
        card.addView(text("Senha", 12, 0xFFA9ADBC), margin(-1, -2, 0, 12, 0, 2));
        LinearLayout passwordRow = horizontal();
        EditText password = field("Sua senha", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button reveal = button("Mostrar", () -> {});
        reveal.setOnClickListener(view -> {
            boolean hidden = password.getTransformationMethod()
                    instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden
                    ? null : PasswordTransformationMethod.getInstance());
            // Changing the transformation resets the cursor, so it is moved back to the end.
            password.setSelection(password.length());
            reveal.setText(hidden ? "Ocultar" : "Mostrar");
        });
        passwordRow.addView(reveal, margin(-2, dp(54), 6, 0, 0, 0));
        card.addView(passwordRow);
        Runnable submit = () -> {
            String user = email.getText().toString().trim();
            String pass = password.getText().toString();
            if (user.isEmpty()) { email.setError("Informe o e-mail"); return; }
            if (pass.isEmpty()) { password.setError("Informe a senha"); return; }
            // The password field is emptied before authentication so the text does not stay in the
            // form.
            password.setText("");
            InputMethodManager input =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(email.getWindowToken(), 0);
            authenticate(user, pass, false);
        };
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; }
            return false;
        });
        card.addView(primary("Entrar", submit), margin(-1, dp(54), 0, 20, 0, 0));
        // errorMessage must not be null; an empty string shows no error line.
        if (!errorMessage.isEmpty()) {
            TextView error = text(errorMessage, 13, 0xFFFF6D0A);
            card.addView(error, margin(-1, -2, 0, 10, 0, 0));
        }
        // The card is the screen width minus 48 dp, capped at 460 dp; for example, a 360 dp-wide
        // screen gives 312 dp.
        page.addView(card, new LinearLayout.LayoutParams(Math.min(
                getResources().getDisplayMetrics().widthPixels - dp(48), dp(460)), -2));

        TextView help = text("Seu acesso permanece conectado neste aparelho.\n"
                + "Precisa de ajuda? Fale com seu fornecedor.", 12, 0xFFA9ADBC);
        help.setGravity(Gravity.CENTER);
        page.addView(help, margin(-1, -2, 0, 18, 0, 0));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void loadingScreen(String message) {
        reset();
        root.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF6D0A));
        root.addView(progressBar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = heading(message, 21);
        title.setGravity(Gravity.CENTER);
        root.addView(title, margin(-1, -2, 20, 12, 20, 0));
        TextView subtitle = text("Estamos preparando sua experiência.", 14, 0xFFA9ADBC);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle);
        root.addView(button("Minimizar", () -> moveTaskToBack(true)),
                margin(-2, dp(44), 0, 20, 0, 0));
    }

    void authenticate(String username, String passwordOrToken, boolean restore) {
        if (!restore) OfflineStore.revoke(this);
        // Re-entrant calls are ignored while an attempt is running. Offline access is revoked for
        // a fresh login even when the call is then ignored.
        if (authenticating || dead) return;
        authenticating = true;
        // Every attempt takes a new generation number. Worker results and storeSession() compare
        // against it, so a slower, older attempt cannot overwrite the state of a newer one.
        long requestGeneration = authGeneration + 1L;
        authGeneration = requestGeneration;
        dismissAccessDialog();
        catalogReadyPending = false;
        nextRecoveryAt = 0L;
        cancelCatalog();
        catalogLoading = false;
        handler.removeCallbacks(heartbeat);
        handler.removeCallbacks(watchdog);
        releasePlayer();
        clearProfileMemory();
        accessToken = null;
        leaseUntil = 0;
        heartbeatBusy = false;
        catalog.clear();
        clearMobileCategoryIndex();
        shown.clear();
        favorites.clear();
        progress.clear();
        xc = null;
        activeConfig = null;
        detailRows = null;
        detailItem = null;
        artCache.evictAll();
        clearArtQueue();
        loadingScreen(restore ? "Restaurando sua sessão…" : "Verificando acesso…");
        authIo.execute(() -> {
            String newRefresh = null;
            boolean sessionObtained = false;
            try {
                JSONObject session = restore
                        ? refreshSession(passwordOrToken, requestGeneration)
                        : new JSONObject(authRequest("/auth/v1/token?grant_type=password",
                        "POST", obj("email", username, "password", passwordOrToken), null));
                String token = session.getString("access_token");
                newRefresh = session.getString("refresh_token");
                sessionObtained = true;
                // A password login stores the new refresh token here. A restore already persisted
                // the rotated one inside refreshSession().
                if (!restore) storeSession(newRefresh, requestGeneration);
                long expiresAt = SystemClock.elapsedRealtime()
                        + session.optLong("expires_in", 3600L) * 1000L;

                JSONArray accounts = new JSONArray(authRequest(ACCOUNTS_PATH,
                        "GET", null, token));
                // Zero or several matching accounts are both refused; only exactly one active
                // customer row yields a tenant.
                if (accounts.length() != 1) {
                    throw new CatalogError("Acesso suspenso ou não cadastrado. Fale com o suporte.");
                }
                String tenant = accounts.getJSONObject(0).getString("tenant_id");
                long subscriptionExpiresAt =
                        OfflineStore.expiry(accounts.getJSONObject(0).optString("expires_at", ""));
                JSONObject response = managed("open", token, tenant);
                JSONObject source = response.getJSONObject("source");
                String userId = session.getJSONObject("user").getString("id");
                String viewerIdentity = cacheIdentity(tenant, userId, new JSONObject());
                String identity = cacheIdentity(tenant, userId, source);
                // Saved view state is reused only for a system restore of the same identity.
                // Otherwise the profile list is synced fresh.
                boolean systemRestore = restore && restoreFromSystem
                        && identity.equals(restoreIdentity);
                pruneCatalogCache(identity, requestGeneration, restore);
                clearDurableSnapshots(identity);
                // The lease uses elapsedRealtime so wall-clock changes do not affect it. Without
                // lease_seconds the default is 120 s, i.e. now + 120000 ms.
                long until = SystemClock.elapsedRealtime()
                        + response.optLong("lease_seconds", 120L) * 1000L;
                String refreshed = newRefresh;
                handler.post(() -> {
                    // Runs on the main thread. A result from a superseded attempt or a dead
                    // activity is dropped, leaving authenticating and the token fields to the
                    // newer attempt.
                    if (dead || requestGeneration != authGeneration) return;
                    authenticating = false;
                    accessToken = token;
                    refreshToken = refreshed;
                    leaseUntil = until;
                    activeConfig = source;
                    if (systemRestore) {
                        restoreCatalogView();
                    } else {
                        syncProfiles(true);
                    }
                    handler.post(heartbeat);
                });
            } catch (Exception error) {
                // A 400 or 401 before any session exists means the credentials or refresh token
                // were refused. Only that case wipes the stored session. A 403 after sign-in gets
                // the access message instead.
                boolean rejected = !sessionObtained && error instanceof ApiError
                        && (((ApiError) error).status == 400 || ((ApiError) error).status == 401);
                String message = error instanceof CatalogError ? ((CatalogError) error).safe
                        : sessionObtained && error instanceof ApiError
                        && ((ApiError) error).status == 403
                        ? "Acesso indisponível. Confira a validade, o limite de sessões e o catálogo com o suporte."
                        : "Não foi possível conectar. Verifique sua internet e tente novamente.";
                String rotated = newRefresh;
                boolean authOk = sessionObtained;
                handler.post(() -> {
                    if (dead || requestGeneration != authGeneration) return;
                    authenticating = false;
                    accessToken = null;
                    leaseUntil = 0;
                    // Offline access is revoked when the server refused the session, or when it
                    // signed in but the app is online. A network failure while offline leaves
                    // offline access as it was.
                    if (rejected || (authOk && OfflineStore.connected(this))) {
                        OfflineStore.revoke(this);
                    }
                    if (rejected) {
                        refreshToken = null;
                        forgetSession();
                        showLogin("Sessão inválida ou credenciais incorretas. Entre novamente.");
                    } else if (restore || authOk) {
                        // authOk implies rotated is non-null, because newRefresh is assigned
                        // before sessionObtained. A failed restore falls back to passwordOrToken,
                        // which is then the refresh token, so the retry button can use it again.
                        refreshToken = rotated != null ? rotated : passwordOrToken;
                        resumeScreen(message);
                    } else showLogin(message);
                });
            }
        });
    }

    static class ViewerProfile {
        final String id;
        String name;
        int color;

        ViewerProfile(String id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }
}

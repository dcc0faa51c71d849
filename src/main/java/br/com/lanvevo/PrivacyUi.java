/*
 * Adds a dashboard row that opens the privacy policy stored as the privacy.html asset. The policy
 * is shown as selectable HTML text in a scrolling dialog, or as an information message if the
 * asset cannot be read.
 */
package br.com.lanvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class PrivacyUi {
    private PrivacyUi() {}

    static void add(LinearLayout root) {
        DashboardUi.row(root, "shield", "Política de privacidade",
                "Consultar neste aparelho", v -> show(root.getContext()));
    }

    private static void show(Context ctx) {
        // try-with-resources closes the asset stream once the dialog is built or reading fails,
        // and the bytes are decoded as UTF-8.
        try (InputStream in = ctx.getAssets().open("privacy.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            TextView body = DashboardUi.label(ctx, "", 14, DashboardUi.INK, false);
            // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines in the
            // displayed text.
            body.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            int pad = DashboardUi.dp(ctx, 20);
            body.setPadding(pad, pad, pad, pad);
            body.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(ctx);
            scroll.setBackgroundColor(0xFF142231);
            scroll.addView(body);
            new AlertDialog.Builder(ctx)
                    .setTitle("Política de privacidade")
                    .setView(scroll)
                    .setPositiveButton("Fechar", null)
                    .show();
        } catch (IOException e) {
            // Any IOException while opening or reading, including a missing asset, ends here, and
            // the policy dialog is not shown.
            DashboardUi.info(ctx, "Política de privacidade",
                    "Não foi possível abrir a política. Entre em contato com o suporte do Ganho Pro.");
        }
    }
}

package ibc.mobile.itrip.utils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import ibc.mobile.itrip.R;

/**
 * Scanner screen that lays a hint text and a highlighted address over ZXing's capture layout.
 */
public class CustomCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ZXing views looked up below exist only after super.onCreate has set up its layout.
        super.onCreate(savedInstanceState);

        // Acceder a la vista raíz del layout de ZXing
        ViewGroup rootView = findViewById(getResources().getIdentifier("zxing_barcode_scanner", "id", getPackageName()));
        if (rootView != null) {
            // Crear un LinearLayout vertical para los textos
            LinearLayout verticalLayout = new LinearLayout(this);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.setGravity(Gravity.CENTER_HORIZONTAL); // Centrar horizontalmente
            verticalLayout.setBackgroundColor(0x80000000); // Fondo semitransparente
            // This padding is in raw pixels and is not scaled by density, unlike the icon size and
            // the top margin.
            verticalLayout.setPadding(16, 16, 16, 16);

            // Crear el mensaje principal
            TextView mainMessage = new TextView(this);
            mainMessage.setText("Ingrese la URL en el navegador de su PC"); // Mensaje principal
            mainMessage.setTextSize(14);
            mainMessage.setTextColor(0xFFFFFFFF); // Texto blanco
            mainMessage.setGravity(Gravity.CENTER); // Centrar texto dentro del TextView
            verticalLayout.addView(mainMessage);

            // Crear un LinearLayout horizontal para incluir la imagen y el texto
            LinearLayout horizontalLayout = new LinearLayout(this);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setGravity(Gravity.CENTER); // Centrar contenido dentro del layout horizontal

            // Crear el ícono
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.mipmap.ic_launcher);
            // 24 dp converted to pixels: 72 px at density 3.0.
            int iconSize = (int) (24 * getResources().getDisplayMetrics().density); // Tamaño del ícono en dp
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            // This 8 px margin is also not scaled by density.
            iconParams.setMargins(0, 0, 8, 0); // Márgenes para separar el ícono del texto
            icon.setLayoutParams(iconParams);

            // Crear la URL destacada
            TextView highlightedUrl = new TextView(this);
            highlightedUrl.setText("https://maps.example"); // Texto del enlace
            highlightedUrl.setTextSize(16);
            highlightedUrl.setTypeface(Typeface.DEFAULT_BOLD);
            highlightedUrl.setTextColor(0xFFFFFFFF); // Texto blanco

            // Añadir el ícono y la URL al layout horizontal
            horizontalLayout.addView(icon);
            horizontalLayout.addView(highlightedUrl);

            // Añadir el layout horizontal al layout vertical
            verticalLayout.addView(horizontalLayout);

            // Configurar los parámetros del layout vertical para centrar
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP // Centrar en la parte superior
            );
            // 16 dp converted to pixels: 48 px at density 3.0.
            layoutParams.topMargin = (int) (16 * getResources().getDisplayMetrics().density); // Margen desde la parte superior

            // The gravity and top margin take effect only if rootView lays out its children as a
            // FrameLayout does.
            rootView.addView(verticalLayout, layoutParams);
        }

        // Buscar el TextView donde ZXing muestra el texto (zxing_status_view)
        TextView statusView = findViewById(getResources().getIdentifier("zxing_status_view", "id", getPackageName()));
        // ZXing may set the status text itself later, so only gravity, size and padding are
        // changed here.
        if (statusView != null) {
            // Personalizar texto (si ZXing lo sobrescribe, al menos lo centramos y ajustamos tamaño)
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Only the bottom padding is replaced, with 16 dp. The other sides keep their current
            // padding.
            statusView.setTextSize(16);
            // Ajustar padding para evitar solapamientos si el texto extra es largo
            statusView.setPadding(
                    statusView.getPaddingLeft(),
                    statusView.getPaddingTop(),
                    statusView.getPaddingRight(),
                    (int) (16 * getResources().getDisplayMetrics().density) // margen inferior
            );
        }
    }
}

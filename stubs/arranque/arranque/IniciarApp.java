/*
 * Opens LoginActivity under Robolectric against a local ServidorCertificador whose URLs replace
 * those in LoginActivity, and stops that server in finally. mostrar prints each visible TextView's
 * text (its hint in parentheses when empty), recursing through ViewGroups, and saves the window to
 * target/pantalla-<nombre>.png. With -Dusuario, it fills the form, idles the main looper up to 50
 * times until login finishes, then opens the first started activity that names a component.
 */
package arranque;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormeno.pos31.LoginActivity;
import com.lormeno.pos31.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import certificador.ServidorCertificador;

/**
 * Arranque de la app bajo Robolectric (el anfitrion de la app aqui): levanta el certificador de
 * reemplazo de stubs/certificador en 127.0.0.1, apunta a el las URL de LoginActivity, abre
 * LoginActivity e imprime lo que muestra la pantalla (textos de sus vistas), con una imagen en
 * target/pantalla-*.png. Con -Dusuario=... -Dclave=... ingresa y muestra la pantalla siguiente.
 * Se corre con: mvn test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // un telefono comun
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        ServidorCertificador servidor = ServidorCertificador.start(Integer.getInteger("puerto", 0));
        String base = "http://127.0.0.1:" + servidor.getPort();
        LoginActivity.urlCertificacion = base + "/webservicefront/factwsfront.asmx";
        LoginActivity.urlConsultaNIT = base + "/getnit/ConsultaNIT.asmx?WSDL";
        LoginActivity.urlMensajeria = base + "/enviarWhatsapp/enviar.php";
        try {
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            mostrar(login, "login");
            String usuario = System.getProperty("usuario");
            if (usuario != null) {
                ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
                ((EditText) login.findViewById(R.id.txtClave)).setText(System.getProperty("clave", ""));
                login.findViewById(R.id.buttonIngresar).performClick();
                for (int i = 0; i < 50 && !login.isFinishing(); i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
                android.content.Intent siguiente = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
                while (siguiente != null && siguiente.getComponent() == null) { // la peticion de permisos
                    siguiente = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
                }
                if (siguiente != null) {
                    Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
                    mostrar(Robolectric.buildActivity(clase, siguiente).setup().get(), clase.getSimpleName());
                }
            }
        } finally {
            servidor.stop();
        }
    }

    static void mostrar(Activity actividad, String nombre) throws Exception {
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("=== Pantalla " + nombre + " ===");
        imprimir(raiz);
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/pantalla-" + nombre + ".png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }

    static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            String valor = texto.getText().length() > 0 ? texto.getText().toString() : "(" + texto.getHint() + ")";
            System.out.println(vista.getClass().getSimpleName() + ": " + valor);
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}

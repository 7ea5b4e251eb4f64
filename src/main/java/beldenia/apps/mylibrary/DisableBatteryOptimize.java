/*
 * Screen that tells the user whether battery optimization is ignored for a package and, if not,
 * offers a button that opens the system battery optimization settings. onCreate reads the package
 * name, theme choice and both messages from the launching Intent's extras, and closes at once when
 * there is no Intent or no extras. onResume then shows the success or failure message and hides or
 * shows the button, so the state is checked again each time the screen returns to the foreground.
 * Coming back from the settings screen under request code 1 also shows a toast with the result.
 */
package beldenia.apps.mylibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DisableBatteryOptimize extends AppCompatActivity {

    Context context;
    String themeName = "", packageName = "", accentColor = "Blue";
    Boolean darkTheme = false;
    String successMessage = "", failureMessage = "";

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one openPowerSettings passes to startActivityForResult, so only
        // that return is handled.
        switch (requestCode) {
            case 1:
                // Returns to this activity (after power saver).
                if (MiscUtils.isBatteryOptimizationIgnoredFor(context, packageName)) {
                    Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "The app is still optimised by Android.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }// End of Activity Result.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context  = this;

        Intent intent;
        Bundle extras;
        intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // Initialize attributes.
        packageName = extras.getString("STRING_BATTERY_OPTIMIZE_PACKAGE_NAME");
        // Without the extra the "Blue" default stays.
        accentColor = extras.getString("STRING_BATTERY_OPTIMIZE_ACCENT_COLOR", accentColor);
        darkTheme = extras.getBoolean("BOOLEAN_BATTERY_OPTIMIZE_DARK_THEME", darkTheme);
        successMessage = extras.getString("STRING_BATTERY_OPTIMIZE_SUCCESS_MSG");
        failureMessage = extras.getString("STRING_BATTERY_OPTIMIZE_FAILURE_MSG");

        // Initialize layout.
        setTheme(context);
        // The theme must be applied before setContentView so that the inflated views use it.
        setContentView(R.layout.activity_disable_battery_optimize);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        // Not null here because the toolbar was just installed as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }// End of onCreate.

    @Override
    public void onResume() {
        super.onResume();

        TextView displayText = findViewById(R.id.TV_stop_battery_optimize);
        Button settingsButton = findViewById(R.id.BT_openPowerSettings);
        // The check runs on every resume, so a change made in the system settings is reflected
        // without restarting the screen.
        if (MiscUtils.isBatteryOptimizationIgnoredFor(context, packageName)) {
            TextViewHelper.setTextAndVisibility(displayText, successMessage, Boolean.TRUE, Boolean.TRUE);
            settingsButton.setVisibility(View.GONE);
        } else {
            TextViewHelper.setTextAndVisibility(displayText, failureMessage, Boolean.TRUE, Boolean.TRUE);
            settingsButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTheme(Context context) {
        Boolean materialDesign = true;

        // Example: darkTheme false and accent "Blue" give "My_Light_Blue_Theme_MD", which is then
        // looked up as a style resource by name in this app's package.
        String lightDark = (darkTheme ? "My_Dark" : "My_Light");
        themeName = lightDark + "_" + accentColor;
        themeName = themeName + "_Theme";
        if (materialDesign)
            themeName = themeName + "_MD";
        context.setTheme(context.getResources().getIdentifier(themeName, "style", context.getPackageName()));
    }// End of setTheme().

    /**
     * The single View parameter is the signature Android requires for a method named as an XML
     * onClick handler; if no activity can handle the settings action, the exception is only
     * logged.
     */
    public void openPowerSettings(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("MST_LIB_BATTERY_OPTI", "Exception 19.10.2018 10:09:46: " + e.toString());
        }
    }// End of openPowerSettings.
}

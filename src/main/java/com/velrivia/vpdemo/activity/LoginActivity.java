/*
 * Builds an id field and a login button in code. On a click the id is trimmed; an empty id shows a
 * toast and keeps the screen open, otherwise the id is saved under employee_id and the screen
 * closes.
 */
package com.velrivia.vpdemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrivia.vpdemo.R;

/**
 * Stores the wearer's employee id in UserPrefs; an empty id is refused.
 */
public class LoginActivity extends Activity {
    EditText etEmployeeId;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etEmployeeId = new EditText(this);
        etEmployeeId.setHint(R.string.hint_employee_id);
        btnLogin = new Button(this);
        btnLogin.setText(R.string.btn_login);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etEmployeeId);
        layout.addView(btnLogin);
        setContentView(layout);

        btnLogin.setOnClickListener(v -> {
            // Trimming first means an id made only of spaces counts as empty.
            String employeeId = etEmployeeId.getText().toString().trim();
            if (employeeId.isEmpty()) {
                Toast.makeText(this, R.string.employee_id_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finish need not wait and later reads in this process already see the
            // id.
            getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("employee_id", employeeId).apply();
            finish();
        });
    }
}

package kz.meltarex.uspevayka.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.helper.AppHelper;

/**
 * A short description of the app, shown on the first start and from Settings. However it is
 * finished (button or back), the first start is marked as done.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.btnIntroStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Set in finish, which both the button and the default back press go through. Either way
        // the first start is marked done.
        AppHelper.setToField(this, AppHelper.ARG_NOT_FIRST_START, true);
        super.finish();
    }
}

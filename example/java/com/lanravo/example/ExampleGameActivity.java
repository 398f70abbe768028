package com.lanravo.example;

import android.os.Bundle;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;

/**
 * The example host game. Started on its own (not by the SDK for a match), it opens the SDK.
 */
public class ExampleGameActivity extends LanravoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Example game");
        setContentView(game);
        if (!getIntent().getBooleanExtra(START_MATCH_INTENT_EXTRA, false)) {
            Lanravo.launch(this);
        }
    }
}

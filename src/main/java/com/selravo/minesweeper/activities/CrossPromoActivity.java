/*
 * Builds the promotion screen from its layout and gives each of the two promo rows a click
 * listener that opens its own promo dialog, passing this activity as the host.
 */
package com.selravo.minesweeper.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.fragment.DialogMemoryGamesFragment;
import com.selravo.minesweeper.fragment.DialogPromoGameFragment;

/**
 * Lists the promoted games; each opens its promo dialog.
 */
public class CrossPromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross_promo);
        findViewById(R.id.promo_snow_aspen).setOnClickListener(v -> DialogPromoGameFragment.show(this));
        findViewById(R.id.promo_memory_games).setOnClickListener(v -> DialogMemoryGamesFragment.show(this));
    }
}

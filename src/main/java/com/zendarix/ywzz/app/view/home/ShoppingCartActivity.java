/*
 * Runs HomeActivity with the inherited ShoppingCartMode flag already set before the parent
 * onCreate runs.
 */
package com.zendarix.ywzz.app.view.home;

import android.os.Bundle;

public class ShoppingCartActivity extends HomeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ShoppingCartMode = true;
        super.onCreate(savedInstanceState);
    }
}

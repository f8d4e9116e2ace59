/*
 * Caches a product row's name, price, buy button and expand checkbox for an adapter to bind, with
 * a public position field it may set and read.
 */
package com.evsaren.alarm.enterprise.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.R;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final TextView nameText;
    public final TextView priceText;
    public final Button buyButton;
    public final CheckBox expandCheckBox;
    public int position;

    public ProductViewHolder(View view) {
        super(view);
        this.view = view;
        nameText = view.findViewById(R.id.productname);
        priceText = view.findViewById(R.id.productprice);
        buyButton = view.findViewById(R.id.buyButton);
        expandCheckBox = view.findViewById(R.id.openspinner);
        // The expand box starts unchecked only when the holder is built; rebinding a recycled
        // holder does not reset it here.
        expandCheckBox.setChecked(false);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + nameText.getText() + "'";
    }
}

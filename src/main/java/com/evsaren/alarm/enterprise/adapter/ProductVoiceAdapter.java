/*
 * Lists purchasable voice products in a RecyclerView, each as a group row that expands to show its
 * voice clips as extra rows, and handles buying and previewing them. items mixes ProductGroup and
 * VoiceClip entries; a group's clips sit either inside the group while collapsed or directly after
 * it in items while expanded, never both at once. Buying opens PurchaseDialog, and purchase
 * results come back through onPurchaseResult as a Message for the MessageListener. Previews play
 * on a background thread with this adapter as the playback callback, and selectedPosition marks
 * the playing row until a callback clears it.
 */
package com.evsaren.alarm.enterprise.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.VoiceActivity;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.ProductInfo;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;
import com.evsaren.alarm.enterprise.alarmstore.VoiceClip;

import java.util.ArrayList;
import java.util.List;

public class ProductVoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener, PurchaseManager.PurchaseListener {

    private final String tag = "ProductVoiceAdapter";
    private final MessageListener listener;
    private final Activity activity;

    /**
     * View types from getItemViewType; every row that is not a VoiceClip, typeNone included, gets
     * the product layout.
     */
    private final int typeNone = 0;
    private final int typeGroup = 1;
    private final int typeItem = 2;

    /**
     * Adapter positions index straight into this list, so inserting or removing clips shifts every
     * later row.
     */
    private List<Object> items;

    /**
     * Content depends on the TYPE argument: 1 asks to confirm buying the product named by
     * PRODUCTID; 2, 3 and 4 report success, cancellation and an existing purchase; 10, also the
     * default when TYPE is absent, reports an error.
     */
    public static class PurchaseDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
        private String productId;
        private int type = 10;

        /**
         * OK handler for the result and error dialogs: restores purchases and, when the host is
         * VoiceActivity, asks it to refresh.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PurchaseManager.restorePurchases();

            if (getActivity() != null && getActivity() instanceof VoiceActivity)
                ((VoiceActivity) getActivity()).refresh();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle args = getArguments();
            // Requires an arguments Bundle, which showResultDialog and showPurchaseDialog both
            // supply.
            type = args.getInt("TYPE", 10);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A TYPE outside these cases leaves the dialog without a message or buttons.
            switch (type) {
                case 2:
                    builder.setMessage(R.string.purchase_result_msg_ok);
                    builder.setPositiveButton(android.R.string.ok, this);
                    break;
                case 4:
                    builder.setMessage(R.string.purchase_result_msg_already);
                    builder.setPositiveButton(android.R.string.ok, this);
                    break;
                case 3:
                    builder.setMessage(R.string.purchase_cancel_msg);
                    builder.setPositiveButton(android.R.string.ok, this);
                    break;
                case 1:
                    // Kept in a field because the OK listener below reads it when pressed.
                    productId = args.getString("PRODUCTID");
                    ProductInfo product = AlarmHelper.getProduct(productId);
                    // An unknown product id yields a confirm dialog with no message and no
                    // buttons.
                    if (product != null) {
                        builder.setMessage(Html.fromHtml(new StringBuffer()
                                .append(getActivity().getResources().getString(R.string.purchase_confirm))
                                .append("<br>")
                                .append(product.name)
                                .append("<br>").toString()));
                        // Adds a single centred line, 24dp high, holding a link to the law page;
                        // LinkMovementMethod is what makes the link respond to taps.
                        TextView row = new TextView(getContext());
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        row.setGravity(Gravity.CENTER);
                        row.setHeight((int) (24 * metrics.density));
                        StringBuffer buffer = new StringBuffer()
                                .append("<a href=\"")
                                .append(getResources().getString(R.string.url_law))
                                .append("\">")
                                .append(getResources().getString(R.string.setting_about_law))
                                .append("</a>");
                        row.setMovementMethod(LinkMovementMethod.getInstance());
                        row.setText(Html.fromHtml(buffer.toString()));
                        builder.setView(row);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseManager.launchPurchase(productId, getActivity());
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                    }

                    break;
                case 10:
                    builder.setMessage(R.string.purchase_error);
                    builder.setPositiveButton(android.R.string.ok, this);
            }

            AlertDialog dialog = builder.create();
            View dialogText = dialog.findViewById(android.R.id.message);

            return dialog;
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }

    /**
     * voices holds the clips while the group is collapsed and is emptied while they sit in items
     * as expanded rows.
     */
    protected class ProductGroup {
        protected ProductInfo product;
        protected List<VoiceClip> voices;
        public ProductGroup(ProductInfo product) {
            this.product = product;
            voices = new ArrayList<>();
        }

        public ProductInfo getProduct() {
            return product;
        }

        public void setVoices(List<VoiceClip> voices) {
            this.voices = voices;
        }

        public List<VoiceClip> getVoices() {
            return voices;
        }
    }

    /**
     * Starts with every group collapsed; only products flagged showDetail receive clips, so the
     * others expand to nothing.
     */
    private void buildItems() {
        items = new ArrayList<>();
        for (ProductInfo product : PurchaseManager.getProductsWithDetails()) {
            ProductGroup group = new ProductGroup(product);
            if (product.showDetail) {
                for(VoiceClip voice: AlarmHelper.getProductVoices(product))
                    group.getVoices().add(voice);
            }

            items.add(group);
        }
    }


    public ProductVoiceAdapter(Activity activity, MessageListener listener) {
        this.listener = listener;
        this.activity = activity;
        buildItems();
    }

    /**
     * Index in items of the row being previewed, or -1 when nothing plays.
     */
    int selectedPosition = -1;

    @Override
    public int getItemCount() {
        Log.i("GetItemCount:", "size:" + items.size());
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position > items.size())
            return typeNone;

        if (items.get(position) instanceof VoiceClip)
            return typeItem;

        if (items.get(position) instanceof ProductGroup)
            return typeGroup;
            
        return typeNone;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeItem) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_productvoice_preview, parent, false);
            return new com.evsaren.alarm.enterprise.view.VoiceViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_productvoice, parent, false);
            return new com.evsaren.alarm.enterprise.view.ProductViewHolder(view);
        }
    }

    /**
     * The activity must be an AppCompatActivity, since its support fragment manager hosts the
     * dialog.
     */
    public void showResultDialog(int type, Activity activity) {
        FragmentManager manager = ((AppCompatActivity) activity).getSupportFragmentManager();
        PurchaseDialog dialog = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        dialog.setArguments(args);
        dialog.show(manager, dialog.getClass().getSimpleName());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Uses the same type test as onCreateViewHolder, so each cast matches the layout created
        // for that row.
        if (this.getItemViewType(position) == typeGroup)
            bindProduct((com.evsaren.alarm.enterprise.view.ProductViewHolder) holder, position);
        else
            bindVoice((com.evsaren.alarm.enterprise.view.VoiceViewHolder) holder, position);
    }

    /**
     * The captured position holds only until items changes; the expand handler's full rebind gives
     * these rows fresh positions.
     */
    public void bindVoice(final com.evsaren.alarm.enterprise.view.VoiceViewHolder holder, final int position) {
        final VoiceClip voice = (VoiceClip) items.get(position);
        holder.position = position;

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
            }
        });

        holder.previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playItem(position);
                notifyDataSetChanged();
            }
        });

        // Content not yet bought shows a lock, and playItem limits its preview to the sample
        // length.
        if (PurchaseManager.isContentPurchased(voice.contentId)) {
            holder.lockImage.setVisibility(View.INVISIBLE);
        } else {
            holder.lockImage.setVisibility(View.VISIBLE);
        }

        holder.voiceText.setText(voice.text);
        holder.previewButton.setVisibility(View.VISIBLE);
        holder.previewButton.setEnabled(true);

        // Example: after previewing row 4, selectedPosition is 4, so only row 4 shows the active
        // icon until a playback callback resets it to -1.
        if (selectedPosition == position) {
            holder.previewButton.setImageResource(R.drawable.button_play_on);
        } else {
            holder.previewButton.setImageResource(R.drawable.button_play);
        }
    }

    /**
     * holder.position is refreshed on every bind, so the buy handler, which reads it when pressed,
     * gets the row's current index.
     */
    public void bindProduct(final com.evsaren.alarm.enterprise.view.ProductViewHolder holder, final int position) {
        final ProductGroup group = (ProductGroup) items.get(position);
        final ProductInfo product = group.getProduct();
        holder.position = position;
        holder.nameText.setText(product.name);
        holder.priceText.setText(product.price);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox fires the expand or collapse handler below; the toggle is
                // skipped when no MessageListener was given.
                if (ProductVoiceAdapter.this.listener != null)
                    holder.expandCheckBox.setChecked(!holder.expandCheckBox.isChecked());
            }
        });

        // A bought product shows the sold image and one with any bought content shows the fail
        // image, both with buying disabled; otherwise the buy button is active.
        if (PurchaseManager.isProductPurchased(product.productId)) {
            holder.buyButton.setEnabled(false);
            holder.buyButton.setBackgroundResource(R.drawable.button_sold);
        } else if (PurchaseManager.isAnyContentPurchased(product)) {
            holder.buyButton.setEnabled(false);
            holder.buyButton.setBackgroundResource(R.drawable.button_fail);
        } else {
            holder.buyButton.setEnabled(true);
            holder.buyButton.setBackgroundResource(R.drawable.draw_button_buy);
        }

        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog(holder.position);
            }
        });

        holder.expandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Expansion is read from the group's own list, not from the checkbox: an empty
                // list means the clips are in items. A product with no clips always takes this
                // branch and removes zero rows.
                if (group.getVoices().size() == 0) {
                    // collapse: move the voice rows below the group back into it
                    int count = 0;
                    group.voices = new ArrayList<>();
                    // i never advances because each remove shifts the next row into slot i; the
                    // loop stops at the end of items or at the next group. Example: a group at row
                    // 2 with clips in rows 3 to 5 removes row 3 three times.
                    for (int i = position + 1; items.size() > i && getItemViewType(i) == typeItem; ) {
                        group.voices.add((VoiceClip) items.remove(i));
                        count++;
                    }
                    // The full rebind after the ranged notify refreshes the positions captured by
                    // every row's listeners.
                    ProductVoiceAdapter.this.notifyItemRangeRemoved(position + 1, count);
                    notifyDataSetChanged();
                    Log.i("OnSpinner", "count:" + count + " position:" + position +"1");
                }
                else {
                    // expand: insert the group's voices right after the group row
                    int count = 0;
                    int current_position = position + 1;

                    for (VoiceClip voice: group.getVoices()) {
                        // Example: a group at row 2 with 3 clips puts them at rows 3, 4 and 5 and
                        // moves the following groups down by 3.
                        items.add(current_position++, voice);
                        count++;
                    }

                    notifyItemRangeInserted(position + 1, count);
                    notifyDataSetChanged();
                    // An empty list marks the group as expanded for the next toggle.
                    group.setVoices(new ArrayList<VoiceClip>());
                    Log.i("OnSpinner", "count:" + count + " position:" + position +"1");
                }
            }
        });
    }


    /**
     * The position must point at a ProductGroup; only group rows have a buy button, and they pass
     * their current holder.position.
     */
    private void showPurchaseDialog(int position) {
        ProductInfo product = ((ProductGroup) items.get(position)).product;

        FragmentManager manager = ((AppCompatActivity)activity).getSupportFragmentManager();
        PurchaseDialog dialog = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putInt("TYPE", 1);
        args.putString("PRODUCTID", product.productId);
        dialog.setArguments(args);
        dialog.show(manager, dialog.getClass().getSimpleName());
    }

    /**
     * Rows that are not clips are ignored; pressing the row already playing stops its sound and
     * then starts it again.
     */
    private void playItem(final int position) {
        if (items.get(position) instanceof VoiceClip == false)
            return;

        final VoiceClip voice = (VoiceClip) items.get(position);

        if (selectedPosition == position)
            AlarmHelper.stopSound();

        final int resourceId = AlarmHelper.getVoiceResourceId(activity, voice);
        // Purchased content plays in full, other content only for voice.sampleLength; the adapter
        // is passed as callback so the methods below can clear the playing row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PurchaseManager.isContentPurchased(voice.contentId))
                    AlarmHelper.playVoice(resourceId, ProductVoiceAdapter.this, ProductVoiceAdapter.this.activity);
                else
                    AlarmHelper.playVoiceWithDuration(resourceId,
                            voice.sampleLength,
                            ProductVoiceAdapter.this,
                            ProductVoiceAdapter.this.activity);
            }
            }).start();

        this.selectedPosition = position;
        notifyItemChanged(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        PurchaseManager.addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        PurchaseManager.removeListener(this);
    }

    @Override
    public void onPurchaseResult(int state) {
        // Maps the state to a PurchaseDialog TYPE in arg1: 0 becomes 2 (success), 1 becomes 3
        // (cancel), anything else 10 (error); what = 1 tags the message. The listener must be
        // non-null here.
        int purchaseState;

        switch (state) {
            case 0:
                purchaseState = 2;
                break;
            case 1:
                purchaseState = 3;
                break;
            default:
                purchaseState = 10;
        }
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = purchaseState;
        this.listener.onMessage(msg);
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // Both AudioTrack callbacks stop the sound and clear the playing row so its icon returns
        // to idle.
        Log.i(tag, "onMarkerReached:" + track.getPlaybackHeadPosition());
       AlarmHelper.stopSound();

        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        Log.i(tag, "onPeriodicNotification:" + track.getPlaybackHeadPosition());
        AlarmHelper.stopSound();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(tag, "onCompletion: ");
        // Releases the finished MediaPlayer before clearing the playing row.
        mp.release();
        selectedPosition = -1;
        notifyDataSetChanged();
    }
}

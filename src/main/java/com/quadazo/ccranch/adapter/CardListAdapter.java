/*
 * Binds saved payment cards into rows, each with a brand icon, a one-line label of brand plus last
 * four digits, and a check icon on the primary card. onBindViewHolder first picks a color scheme
 * from getIs_primary, then a case from the lowercased brand string. Each case loads a vector
 * drawable with the row's theme, tints a mutated copy and sets it on the icon. Taps and long
 * presses are handled in Viewholder, which reads the card at the current adapter position and
 * forwards it to the hosting Context; that Context must implement selectedcard.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.CardModel;

import java.util.ArrayList;

/**
 * Keeps no selection state of its own; which card counts as primary comes only from each card's
 * getIs_primary flag.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.Viewholder> {
    /**
     * Used for inflation, colors and drawables, and cast to selectedcard in both click handlers.
     * It therefore has to be a Context that implements that interface.
     */
    Context context;
    /**
     * Read by position both in binding and in the click handlers.
     */
    ArrayList<CardModel.cards> amodel ;
    /**
     * Stores the given context and list reference as they are.
     */
    public CardListAdapter(Context ctx, ArrayList<CardModel.cards> amodel){
        this.context=ctx;
        this.amodel=amodel;
    }


    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with this.context rather than the parent's context, so the row takes that
        // context's theme. attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.raw_card_list_layout , parent, false);
        return new Viewholder(inflate);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, final int position) {
        final CardModel.cards card;
        // A null card throws NullPointerException at the getIs_primary call; a null brand throws
        // in toLowerCase below.
        card=this.amodel.get(position);
        // Primary cards get accent coloring and the check icon; others get the normal control
        // color and the check icon is hidden, also on a recycled row that showed a primary card.
        holder.iv_check_icon.setVisibility(card.getIs_primary() ? View.VISIBLE : View.INVISIBLE);
        if(card.getIs_primary())
        {
            // Lowercasing first makes the match ignore case, and toLowerCase uses the default
            // locale. A brand outside the eight keys matches no case, and the label and icon keep
            // whatever the recycled row last showed.
            switch (card.getBrand().toLowerCase())
            {
                case "visa":
                    // The label is the bold brand name, the fixed " ending in ", then the last
                    // four digits. For last_4 of 1234 it reads "<brand> ending in 1234".
                    holder.iv_card_text.setText(Html.fromHtml("<b>Visa</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    // Primary rows use accent_color_default for the label and for both tinted
                    // icons.
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    // Passing the ImageView's theme resolves any theme attributes in the vector
                    // drawable against the row's theme.
                    Drawable vectorDrawable=context.getResources().getDrawable(R.drawable.ic_visa_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable = DrawableCompat.wrap(vectorDrawable);
                    // mutate() gives this drawable its own state before tinting. Without it, the
                    // accent tint could spread to other drawables loaded from the same resource,
                    // such as the same icon on a non-primary row tinted with the normal color.
                    DrawableCompat.setTint(wrapDrawable.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable);

                    // Every primary case loads the check mark and tints it with the accent color,
                    // so it matches the label color.
                    Drawable vectorDrawable_1=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_1 = DrawableCompat.wrap(vectorDrawable_1);
                    DrawableCompat.setTint(wrapDrawable_1.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_1);
                    break;

                // Same steps as the case above; only the label text and the icon resource differ
                // between cases.
                case "mastercard":
                    holder.iv_card_text.setText(Html.fromHtml("<b>MasterCard</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable2=context.getResources().getDrawable(R.drawable.ic_mastercard_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable2 = DrawableCompat.wrap(vectorDrawable2);
                    DrawableCompat.setTint(wrapDrawable2.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable2);

                    Drawable vectorDrawable_2=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_2 = DrawableCompat.wrap(vectorDrawable_2);
                    DrawableCompat.setTint(wrapDrawable_2.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_2);
                    break;

                // This key maps to a shorter label than the key itself.
                case "american_express":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Amex</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable3=context.getResources().getDrawable(R.drawable.ic_amex_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable3 = DrawableCompat.wrap(vectorDrawable3);
                    DrawableCompat.setTint(wrapDrawable3.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable3);

                    Drawable vectorDrawable_3=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_3 = DrawableCompat.wrap(vectorDrawable_3);
                    DrawableCompat.setTint(wrapDrawable_3.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_3);
                    break;

                // A switch on strings matches whole values only, so this key and discover_diners
                // below never catch each other.
                case "discover":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Discover</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable4=context.getResources().getDrawable(R.drawable.ic_discover_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable4 = DrawableCompat.wrap(vectorDrawable4);
                    DrawableCompat.setTint(wrapDrawable4.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable4);

                    Drawable vectorDrawable_4=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_4 = DrawableCompat.wrap(vectorDrawable_4);
                    DrawableCompat.setTint(wrapDrawable_4.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_4);
                    break;

                // Uses its own diners drawable and label, separate from the plain discover key.
                case "discover_diners":
                    holder.iv_card_text.setText(Html.fromHtml("<b>DinnerClub</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable5=context.getResources().getDrawable(R.drawable.ic_diners_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable5 = DrawableCompat.wrap(vectorDrawable5);
                    DrawableCompat.setTint(wrapDrawable5.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable5);

                    Drawable vectorDrawable_5=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_5 = DrawableCompat.wrap(vectorDrawable_5);
                    DrawableCompat.setTint(wrapDrawable_5.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_5);
                    break;

                // Keys are compared whole after lowercasing, so surrounding spaces in the brand
                // string stop this case from matching.
                case "jcb":
                    holder.iv_card_text.setText(Html.fromHtml("<b>JCB</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable6=context.getResources().getDrawable(R.drawable.ic_jcb_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable6 = DrawableCompat.wrap(vectorDrawable6);
                    DrawableCompat.setTint(wrapDrawable6.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable6);

                    Drawable vectorDrawable_6=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_6 = DrawableCompat.wrap(vectorDrawable_6);
                    DrawableCompat.setTint(wrapDrawable_6.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_6);
                    break;

                // The key keeps its underscore; a brand spelled with a space or without the
                // underscore matches no case.
                case "china_unionpay":
                    holder.iv_card_text.setText(Html.fromHtml("<b>China UP</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable7=context.getResources().getDrawable(R.drawable.ic_china_union_pay_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable7 = DrawableCompat.wrap(vectorDrawable7);
                    DrawableCompat.setTint(wrapDrawable7.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable7);

                    Drawable vectorDrawable_7=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_7 = DrawableCompat.wrap(vectorDrawable_7);
                    DrawableCompat.setTint(wrapDrawable_7.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_7);
                    break;

                // This is a listed key with its own icon, not a default case. Brands that are
                // neither listed nor this literal still match nothing.
                case "unknown":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Unknown</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.accent_color_default));
                    Drawable vectorDrawable8=context.getResources().getDrawable(R.drawable.ic_unknown_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable8 = DrawableCompat.wrap(vectorDrawable8);
                    DrawableCompat.setTint(wrapDrawable8.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable8);

                    Drawable vectorDrawable_8=context.getResources().getDrawable(R.drawable.ic_checkmark, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable_8 = DrawableCompat.wrap(vectorDrawable_8);
                    DrawableCompat.setTint(wrapDrawable_8.mutate(), context.getResources().getColor(R.color.accent_color_default));
                    holder.iv_check_icon.setImageDrawable(vectorDrawable_8);
                    break;
            }
        }
        else{
            // Non-primary branch: the check icon was hidden above.
            switch (card.getBrand().toLowerCase())
            {
                // Non-primary rows use control_normal_color_default for the label and icon and
                // never touch iv_check_icon. Its visibility comes only from the line before the
                // if.
                case "visa":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Visa</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable=context.getResources().getDrawable(R.drawable.ic_visa_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable = DrawableCompat.wrap(vectorDrawable);
                    // Same mutate-before-tint step as in the primary cases, here with the normal
                    // control color.
                    DrawableCompat.setTint(wrapDrawable.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable);
                    break;

                // Matches the primary case of the same key, except for the normal color and the
                // missing check mark; the same holds for the cases that follow.
                case "mastercard":
                    holder.iv_card_text.setText(Html.fromHtml("<b>MasterCard</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable2=context.getResources().getDrawable(R.drawable.ic_mastercard_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable2 = DrawableCompat.wrap(vectorDrawable2);
                    DrawableCompat.setTint(wrapDrawable2.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable2);

                    break;

                case "american_express":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Amex</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable3=context.getResources().getDrawable(R.drawable.ic_amex_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable3 = DrawableCompat.wrap(vectorDrawable3);
                    DrawableCompat.setTint(wrapDrawable3.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable3);
                    break;

                case "discover":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Discover</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable4=context.getResources().getDrawable(R.drawable.ic_discover_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable4 = DrawableCompat.wrap(vectorDrawable4);
                    DrawableCompat.setTint(wrapDrawable4.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable4);
                    break;

                case "discover_diners":
                    holder.iv_card_text.setText(Html.fromHtml("<b>DinnerClub</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable5=context.getResources().getDrawable(R.drawable.ic_diners_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable5 = DrawableCompat.wrap(vectorDrawable5);
                    DrawableCompat.setTint(wrapDrawable5.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable5);

                    break;

                case "jcb":
                    holder.iv_card_text.setText(Html.fromHtml("<b>JCB</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable6=context.getResources().getDrawable(R.drawable.ic_jcb_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable6 = DrawableCompat.wrap(vectorDrawable6);
                    DrawableCompat.setTint(wrapDrawable6.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable6);
                    break;

                case "china_unionpay":
                    holder.iv_card_text.setText(Html.fromHtml("<b>China UP</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable7=context.getResources().getDrawable(R.drawable.ic_china_union_pay_template_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable7 = DrawableCompat.wrap(vectorDrawable7);
                    DrawableCompat.setTint(wrapDrawable7.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable7);
                    break;

                // As in the primary branch, this is a listed key; any other lowercase brand leaves
                // the row's text and icon untouched.
                case "unknown":
                    holder.iv_card_text.setText(Html.fromHtml("<b>Unknown</b>")+" ending in "+Html.fromHtml("<b>"+card.getLast_4()+"</b>"));
                    holder.iv_card_text.setTextColor(context.getResources().getColor(R.color.control_normal_color_default));
                    Drawable vectorDrawable8=context.getResources().getDrawable(R.drawable.ic_unknown_322, holder.iv_card_icon.getContext().getTheme());
                    Drawable wrapDrawable8 = DrawableCompat.wrap(vectorDrawable8);
                    DrawableCompat.setTint(wrapDrawable8.mutate(), context.getResources().getColor(R.color.control_normal_color_default));
                    holder.iv_card_icon.setImageDrawable(vectorDrawable8);
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // One row per card; an empty list shows no rows.
        return amodel.size();
    }

    /**
     * A non-static inner class, so its listeners can read amodel and context from the enclosing
     * adapter.
     */
    public class Viewholder extends RecyclerView.ViewHolder {
        ImageView iv_card_icon;
        ImageView iv_check_icon;
        TextView iv_card_text;
        public Viewholder(View v) {
            super(v);
            iv_card_icon=(ImageView)v.findViewById(R.id.iv_card_icon);
            iv_check_icon=(ImageView)v.findViewById(R.id.iv_check_icon);
            iv_card_text=(TextView) v.findViewById(R.id.iv_card_text);
            // On a tap, takes the card at the holder's current adapter position and passes it to
            // the host's SelectCard. The cast throws ClassCastException if the context does not
            // implement selectedcard.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CardModel.cards card;
                    // getAdapterPosition reflects moves and removals made since binding, so the
                    // card read is the one now in this slot.
                    card=amodel.get(getAdapterPosition());
                ((selectedcard)context).SelectCard(card);
            }
            });
            // On a long press, reads the card the same way and passes it to DeleteCard. The
            // adapter removes nothing itself, so a row goes away only if the host changes the
            // list.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final CardModel.cards card;
                    card=amodel.get(getAdapterPosition());
                    ((selectedcard) context).DeleteCard(card);
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    return true;
                }
            });
        }
    }

    /**
     * Contract the hosting Context must implement; both methods receive the card at the tapped
     * position.
     */
    public interface selectedcard
    {
        /**
         * Called on a short tap of a row.
         */
        public void SelectCard(CardModel.cards amodel);
        /**
         * Called on a long press of a row.
         */
        public void DeleteCard(CardModel.cards amodel);
    }
}

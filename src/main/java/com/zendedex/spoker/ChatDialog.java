/*
 * Modal chat dialog for a poker table. The constructor lays out a send button and a 4 by 3 grid of
 * canned-message buttons inside dialogContainer. A platform EditText for free text is attached
 * only while the dialog is shown: show adds it on the UI thread once the base dialog has shown,
 * and hide detaches the dialog and removes it. Either kind of click builds a ChatMessage, passes
 * it to the app controller's sendChat and hides the dialog.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.widget.EditText;

import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.PokerMessageType;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.util.AndroidUtils;

public class ChatDialog extends BaseModalDialog {
    private static final String TAG = "ChatDialog";

    /**
     * NUM_ROWS times NUM_COLS sets how many canned buttons the constructor builds, and it walks
     * CANNED_CHAT_MESSAGE_TYPES with a running index, so the product must not exceed that array's
     * length; today 4 × 3 = 12 matches its 12 entries.
     */
    private static final int NUM_ROWS = 4;
    private static final int NUM_COLS = 3;
    /**
     * Order here is grid order: the constructor fills the grid row by row, left to right, so the
     * first three types form the top row.
     */
    private static final PokerMessageType[] CANNED_CHAT_MESSAGE_TYPES = new PokerMessageType[]{
        PokerMessageType.MESSAGE_CHAT_THANKS,
        PokerMessageType.MESSAGE_CHAT_NICE_HAND,
        PokerMessageType.MESSAGE_CHAT_SORRY,
        PokerMessageType.MESSAGE_CHAT_HA_HA,
        PokerMessageType.MESSAGE_CHAT_GOT_LUCKY,
        PokerMessageType.MESSAGE_CHAT_HURRY_UP,
        PokerMessageType.MESSAGE_CHAT_SYRIOUSLY,
        PokerMessageType.MESSAGE_CHAT_BLUFFED,
        PokerMessageType.MESSAGE_CHAT_BAD_BEAT,
        PokerMessageType.MESSAGE_CHAT_WELL_PLAYED,
        PokerMessageType.MESSAGE_CHAT_CANT_STOP_ME,
        PokerMessageType.MESSAGE_CHAT_MISSED_IT,
    };
    private ButtonSprite sendButton;
    /**
     * Platform view laid over the game view; it exists only between addEditTextOnUIThread and
     * removeEditTextOnUIThread and is null otherwise.
     */
    private EditText editText;
    /**
     * Area on the dialog background, read once here, where the edit box is placed relative to the
     * dialog's absolute position.
     */
    private RectF chatTextRect;

    private ButtonSprite[] cannedChatButtons = new ButtonSprite[CANNED_CHAT_MESSAGE_TYPES.length];

    public ChatDialog(Context context, GfxRuntimeParams runtimeParams, TextureAtlas textureAtlas,
                      int screenWidth, int screenHeight, Sound selectSound, Sound showSound, Sound hideSound) {
        super(context, runtimeParams, textureAtlas, screenWidth, screenHeight,
            R.raw.generic_dialog_background, R.string.chat_title, -1, -1, selectSound, showSound, hideSound);

        chatTextRect = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "chatTextArea");

        Typeface typeface = TypefaceFactory.getInstance().getTextLabelTypeface();
        sendButton = runtimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
            R.raw.generic_confirm_button, context.getString(R.string.chat_send_button), R.color.dialog_confirm_button_label_color,
                typeface, textureAtlas);
        RectF buttonRect = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "chatSendButton");
        sendButton.setPosition(buttonRect.left, buttonRect.top);
        sendButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                onSendClick();
            }
        });
        dialogContainer.add(sendButton);

        RectF chatButtonArea = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "chatButtonArea");
        // Measures one canned button from the same button resource, so the grid gaps can be
        // computed before any button exists; every cell uses this size.
        Rect bounds = runtimeParams.addScaledResourceAndReturnPosition(R.raw.generic_confirm_button, textureAtlas, null).getBounds();
        int totalButtonWidth = bounds.width() * NUM_COLS;
        int totalButtonHeight = bounds.height() * NUM_ROWS;
        // Spreads the leftover space into equal gaps, one more than the button count so there is a
        // gap at both edges; for a 400-wide area and 100-wide buttons, 400 - 300 leaves 100,
        // giving gaps of 25.
        float hPadding = (chatButtonArea.width() - totalButtonWidth) / (NUM_COLS+1f);
        float vPadding = (chatButtonArea.height() - totalButtonHeight) / (NUM_ROWS+1f);

        int cannedChatButtonId = 0;
        for (int row = 0; row < NUM_ROWS; row++) {
            for (int col = 0; col < NUM_COLS; col++) {
                final PokerMessageType messageType = CANNED_CHAT_MESSAGE_TYPES[cannedChatButtonId];
                // Looks up a string resource named after the enum constant; getIdentifier returns
                // 0 when none exists, and then the raw enum name becomes the label.
                int id = context.getResources().getIdentifier(messageType.name(), "string",
                        context.getPackageName());
                String buttonLabel;
                if (id != 0) {
                    buttonLabel =  context.getString(id);
                } else {
                    buttonLabel = messageType.name();
                }

                ButtonSprite chatButton = runtimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                        R.raw.generic_confirm_button, buttonLabel, R.color.dialog_confirm_button_label_color,
                        typeface, textureAtlas);
                // Each cell starts after col + 1 gaps and col button widths; with the numbers
                // above, column 1 sits at left + 50 + 100 = left + 150, and rows follow the same
                // rule vertically.
                chatButton.setPosition(chatButtonArea.left + hPadding * (col + 1) + bounds.width() * col, chatButtonArea.top + vPadding * (row + 1) + bounds.height() * row);
                // messageType is final and local to the loop body, so each handler captures the
                // type of its own cell.
                chatButton.setOnClick(new Runnable() {
                    @Override
                    public void run() {
                        onCannedChatClick(messageType);
                    }
                });
                cannedChatButtons[cannedChatButtonId] = chatButton;
                dialogContainer.add(chatButton);
                cannedChatButtonId++;
            }
        }
    }

    private void onSendClick() {
        String chatText = editText.getText().toString();
        // Empty input sends nothing and leaves the dialog open.
        if (chatText.isEmpty()) return;
        PokerProtobuf.ChatMessage chatMessage = PokerProtobuf.ChatMessage.newBuilder().setChatText(chatText).build();
        PokerApp.getController().sendChat(chatMessage);
        hide();
    }

    private void onCannedChatClick(PokerMessageType pokerMessageType) {
        // Canned chat carries the message type's protobuf number inside an I18N message instead of
        // chat text.
        PokerProtobuf.ChatMessage chatMessage = PokerProtobuf.ChatMessage.newBuilder()
                .setChatMsg(EventProtobuf.I18NMessage.newBuilder().setMessageType(pokerMessageType.getNumber())).build();
        PokerApp.getController().sendChat(chatMessage);
        hide();
    }

    /**
     * The edit box is an Android view, not a sprite, so it is created in the callback given to the
     * base show and posted to the UI thread, where views must be created and attached.
     */
    public void show(TableLayer tableLayer) {
        super.show(tableLayer, new Runnable() {
            @Override
            public void run() {
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        addEditTextOnUIThread();
                    }
                });
            }
        });
    }

    @Override
    public void hide() {
        // Detaches from the layer only when the dialog is attached, so hiding an already hidden
        // dialog skips that step; the edit box removal is posted either way.
        Layer parentLayer = getParentLayer();
        if (parentLayer != null) {
            hide(parentLayer);
        }
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                removeEditTextOnUIThread();
            }
        });
    }

    private void addEditTextOnUIThread() {
        // Converts the dialog container's game-space position to an absolute one, so the platform
        // box lines up with chatTextRect on screen.
        PointF position = GameController.getInstance().getAbsolutePosition(dialogContainer);
        editText = AndroidUtils.createEditTextForGameView(getContext(), position, chatTextRect, TypefaceFactory.getInstance().getTextTypeface());
        // Caps typed chat at 15 characters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        editText.setHint(R.string.chat_type_here);
        editText.setBackgroundColor(getContext().getResources().getColor(R.color.chat_dialog_edit_chat_bkg_color));
        editText.setTextColor(getContext().getResources().getColor(R.color.chat_dialog_edit_chat_text_color));
        editText.setHintTextColor(getContext().getResources().getColor(R.color.chat_dialog_edit_chat_hint_text_color));
        GameActivity.getInstance().addTransientView(editText);
    }

    private void removeEditTextOnUIThread() {
        // The null check and reset make a second removal, as from a repeated hide, do nothing.
        if (editText != null) {
            AndroidUtils.hideKeyboardForEditText(getContext(), editText);
            GameActivity.getInstance().removeView(editText);
            editText = null;
        }
    }

}

package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Request to modify a document comment.
 */
public class ModifyCommentRequest extends BaseRequest {

    public enum FlagType {

        SEXUAL_CONTENT(1, 2131165375),
        GRAPHIC_VIOLENCE(2, 2131165376),
        HATEFUL_CONTENT(3, 2131165377),
        HARMFUL_TO_DEVICE(4, 2131165378, 2131099813),
        /**
         * RPC ids follow the server's numbering, not declaration order: IMPROPER_CONTENT_RATING
         * uses 6 and OTHER_OBJECTION uses 5.
         */
        IMPROPER_CONTENT_RATING(6, 2131165379),
        OTHER_OBJECTION(5, 2131165380, 2131099812);

        /** Which flag types are only allowed to be shown if the user owns the file. */
        public static EnumSet<FlagType> SHOW_ONLY_IF_OWNED = EnumSet.of(HARMFUL_TO_DEVICE);

        /**
         * Filled in from values() in the static block. Radio ids must be unique, or later types
         * overwrite earlier ones.
         */
        private static final Map<Integer, FlagType> RADIO_MAP = new HashMap<Integer, FlagType>();

        static {
            for (FlagType type : values()) {
                RADIO_MAP.put(type.flagRadioButtonId(), type);
            }
        }

        // The resource id of the option the user selects for this type.
        private int mFlagRadioId;

        // The value in RPC that matches this type.
        private int mFlagRpcId;

        // The string resource prompting the user for this type.
        // A resource id of -1 means no prompt should be displayed.
        private int mFlagPromptStringResId;

        /**
         * The two-argument form sets no prompt, so requireUserComment() returns false.
         */
        FlagType(int flagRpcId, int flagStringResId) {
            this(flagRpcId, flagStringResId, -1);
        }

        FlagType(int flagRpcId, int flagStringResId, int flagPromptStringResId) {
            mFlagRpcId = flagRpcId;
            mFlagRadioId = flagStringResId;
            mFlagPromptStringResId = flagPromptStringResId;
        }

        public int flagRpcId() {
            return mFlagRpcId;
        }

        public int flagRadioButtonId() {
            return mFlagRadioId;
        }

        public boolean requireUserComment() {
            return mFlagPromptStringResId != -1;
        }

        public int flagPromptStringResId() {
            return mFlagPromptStringResId;
        }

        /** Return the FlagType associated with this flag choice. */
        public static FlagType forRadioId(int choiceId) {
            return RADIO_MAP.get(choiceId);
        }
    }

    public ModifyCommentRequest() {
        super(6);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.MODIFY_COMMENT_REQUEST_PROTO);
    }

    public void setAssetId(String assetId) {
        // A null assetId is rejected here instead of being sent as a missing field.
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    public void setComment(Comment comment) {
        mRequestProto.setProtoBuf(2, comment.getProto());
    }

    public void setDeleteComment(boolean deleteComment) {
        mRequestProto.setBool(3, deleteComment);
    }

    public void setFlagType(FlagType type) {
        // Sends the RPC id, not the radio or resource id.
        mRequestProto.setInt(5, type.flagRpcId());
    }

    public void setFlagMessage(String flagMessage) {
        mRequestProto.setString(6, flagMessage);
    }

    public void setNonFlagFlow(boolean nonFlagFlow) {
        mRequestProto.setBool(7, nonFlagFlow);
    }

}

/*
 * Holds a suggestion response whose repeated field 1 lists entries. Each entry carries either an
 * app asset in field 2 or a query suggestion in field 3. getSuggestionType classifies an entry by
 * which sub-message is present, and the SuggestionType constants pull display text out of it.
 * SuggestServerResultCursor reads these through the response's methods at the current row to serve
 * a five-column suggestions cursor. HistoryCursorAdapter presents a local history cursor under the
 * same five columns, so both kinds of source can be shown alike.
 */
package com.market.market11.model;

import android.database.AbstractCursor;
import android.database.Cursor;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for ResponseWrapper,QuerySuggestionResponse. Contains a list
 * of search query suggestions and app asset suggestions. Field numbers are
 * defined by ApiDefs.proto,QuerySuggestionResponse.
 */
public class QuerySuggestionResponse extends BaseResponse {
    /**
     * Created by the first call to getCursor and returned on every call after that.
     */
    private SuggestServerResultCursor mCursor;

    /**
     * Adapts a search history cursor into a suggestions cursor.
     */
    public static class HistoryCursorAdapter extends AbstractCursor {

        private Cursor mHistoryCursor;
        /**
         * The position in this array is the column index that getInt, getString and isNull switch
         * on.
         */
        private String[] mColumnNames = {
                "_id", "suggest_text_1", "suggest_text_2",
                "suggest_icon_1", "suggest_intent_query",
        };
        /**
         * Index of the history cursor's _id column. It stays 0 if no such column is found.
         */
        private int mIdColumn;
        /**
         * Index of the history cursor's suggest_text_1 column. It stays 0 if that column is
         * missing.
         */
        private int mTextColumn;

        /**
         * Columns are matched ignoring case. If two columns match the same name, the later one
         * wins because the loop keeps overwriting the index.
         */
        public HistoryCursorAdapter(Cursor historyCursor) {
            mHistoryCursor = historyCursor;
            int current = 0;
            for (String col : historyCursor.getColumnNames()) {
                if (col.equalsIgnoreCase("_id")) {
                    mIdColumn = current;
                } else if (col.equalsIgnoreCase("suggest_text_1")) {
                    mTextColumn = current;
                }
                ++current;
            }
        }

        @Override
        public void close() {
            mHistoryCursor.close();
        }

        @Override
        public boolean isClosed() {
            return (mHistoryCursor == null) || mHistoryCursor.isClosed();
        }

        @Override
        public String[] getColumnNames() {
            return mColumnNames;
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getCount() {
            return mHistoryCursor.getCount();
        }

        /**
         * AbstractCursor passes absolute positions, and this turns them into a relative move.
         * Going from row 2 to row 5 calls move(3), which assumes the history cursor is already at
         * the old position.
         */
        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return mHistoryCursor.move(newPosition - oldPosition);
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            // Only column 0 (_id) carries a value, taken from the history cursor's id column.
            return (column == 0) ? mHistoryCursor.getInt(mIdColumn) : 0;
        }

        @Override
        public long getLong(int column) {
            return 0;
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        /**
         * Columns 1 and 4 both return the history text, so selecting a history row runs the same
         * query that is displayed. Column 3 is the recent-history drawable id as a decimal string,
         * and every other column is empty.
         */
        @Override
        public String getString(int column) {
            String value;
            switch (column) {
                case 1: // suggest_text_1
                case 4: // suggest_intent_query
                    value = mHistoryCursor.getString(mTextColumn);
                    break;
                case 3: // suggest_icon_1
                    value = Integer.toString(
                            android.R.drawable.ic_menu_recent_history);
                    break;
                default:
                    value = "";
                    break;
            }

            return value;
        }

        @Override
        public boolean requery() {
            return mHistoryCursor.requery();
        }

        @Override
        public boolean isNull(int column) {
            // Indexes past the five declared columns count as null. Other indexes are passed
            // unchanged to the history cursor.
            return (column >= mColumnNames.length)
                    || mHistoryCursor.isNull(column);
        }
    }

    /**
     * Cursor adapter that adapts a server suggest response into a suggestions
     * cursor.
     */
    public class SuggestServerResultCursor extends AbstractCursor {

        /**
         * Set to null by close, after which getCount returns 0 and isClosed returns true.
         */
        private QuerySuggestionResponse mSuggestions;
        private String[] mColumnNames = {
                "_id", "suggest_text_1", "suggest_text_2",
                "suggest_icon_1", "suggest_intent_query",
        };

        public SuggestServerResultCursor(QuerySuggestionResponse suggestions) {
            mSuggestions = suggestions;
        }

        @Override
        public void close() {
            mSuggestions = null;
        }

        @Override
        public boolean isClosed() {
            return (mSuggestions == null);
        }

        @Override
        public String[] getColumnNames() {
            return mColumnNames;
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getCount() {
            if (mSuggestions == null) {
                return 0;
            }
            return mSuggestions.getNumSuggestions();
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            // The row position doubles as the _id, so ids run 0, 1, 2 and so on in response order.
            return (column == 0) ? mPos : 0;
        }

        /**
         * Only column 3 (suggest_icon_1) has a long value, chosen by the suggestion type at the
         * current row. Every other column returns 0.
         */
        @Override
        public long getLong(int column) {
            long resId = 0L;
            if (column == 3) {
                SuggestionType suggestionType =
                        mSuggestions.getSuggestionType(mPos);
                // App icon resource for app suggestions, search icon otherwise
                resId = (suggestionType == SuggestionType.APP_SUGGESTION)
                        ? 2130837558L : android.R.drawable.ic_menu_search;
            }
            return resId;
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public String getString(int column) {
            String value;
            switch (column) {
                case 1: // suggest_text_1
                case 4: // suggest_intent_query
                    // Column 4 shares this branch with column 1, so the intent query equals the
                    // main text shown to the user.
                    SuggestionType type = mSuggestions.getSuggestionType(mPos);
                    value = type.getMainText(
                            mSuggestions.getProtoBuf(mPos));
                    break;
                case 2: // suggest_text_2
                    type = mSuggestions.getSuggestionType(mPos);
                    value = type.getSecondaryText(
                            mSuggestions.getProtoBuf(mPos));
                    break;
                case 3: // suggest_icon_1
                    // The icon column is served as the decimal form of getLong's resource id,
                    // keeping the two accessors consistent.
                    value = Long.toString(getLong(column));
                    break;
                default:
                    value = "";
                    break;
            }

            return value;
        }

        @Override
        public boolean isNull(int column) {
            // Only out-of-range columns are null. Empty strings from getString still count as
            // non-null.
            return (column >= mColumnNames.length);
        }
    }

    /**
     * The proto is replaced with an empty one of the response type, so a freshly built response
     * reports zero suggestions.
     */
    public QuerySuggestionResponse() {
        super(ApiDefsMessageTypes.QUERY_SUGGESTION_RESPONSE_PROTO, 24);
        // Data contains just an empty repeated list of suggestions
        mResponseProto = new ProtoBuf(ApiDefsMessageTypes.QUERY_SUGGESTION_RESPONSE_PROTO);
        mCursor = null;
    }

    /**
     * Repeated calls share one cursor. Once closed, it stays cached and reports a count of 0.
     */
    public Cursor getCursor() {
        if (mCursor == null) {
            mCursor = new SuggestServerResultCursor(this);
        }
        return mCursor;
    }

    public int getNumSuggestions() {
        return mResponseProto == null ? 0 : mResponseProto.getCount(1);
    }

    /**
     * An entry with exactly one field-2 value is an app suggestion, and this is checked first. So
     * an entry holding both sub-messages counts as an app, and a missing entry (null from
     * getProtoBuf) is UNKNOWN.
     */
    public SuggestionType getSuggestionType(int position) {
        SuggestionType type;
        ProtoBuf suggestion = getProtoBuf(position);
        if (suggestion == null) {
            type = SuggestionType.UNKNOWN;
        } else {
            if (suggestion.getCount(2) == 1) {
                type = SuggestionType.APP_SUGGESTION;
            } else if (suggestion.getCount(3) == 1) {
                type = SuggestionType.QUERY_SUGGESTION;
            } else {
                type = SuggestionType.UNKNOWN;
            }
        }
        return type;
    }

    /**
     * An out-of-range position is caught and yields null, which getSuggestionType maps to UNKNOWN.
     */
    public ProtoBuf getProtoBuf(int position) {
        ProtoBuf suggestion = null;
        try {
            suggestion = mResponseProto.getProtoBuf(1, position);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Still return null
        }
        return suggestion;
    }

    /**
     * Each constant extracts display text from the entry's own sub-message and returns "" when
     * that sub-message is absent.
     */
    public enum SuggestionType {
        APP_SUGGESTION {
            @Override
            public String getMainText(ProtoBuf suggestion) {
                String title = "";
                if (suggestion.getCount(2) == 1) {
                    // The asset proto is nested one level deeper, at field 1 inside field 2.
                    Asset asset = new Asset(suggestion.getProtoBuf(2).getProtoBuf(1));
                    title = asset.getTitle();
                }
                return title;
            }

            @Override
            public String getSecondaryText(ProtoBuf suggestion) {
                String text2 = "";
                if (suggestion.getCount(2) == 1) {
                    new Asset(suggestion.getProtoBuf(2).getProtoBuf(1));
                    text2 = "";
                }
                return text2;
            }
        },
        QUERY_SUGGESTION {
            @Override
            public String getMainText(ProtoBuf suggestion) {
                String query = "";
                if (suggestion.getCount(3) == 1) {
                    QuerySuggestion querySugg = new QuerySuggestion(suggestion
                            .getProtoBuf(3));
                    query = querySugg.getQuery();
                }
                return query;
            }

            @Override
            public String getSecondaryText(ProtoBuf suggestion) {
                String text2 = "";
                if (suggestion.getCount(3) == 1) {
                    new QuerySuggestion(suggestion.getProtoBuf(3));
                }
                return text2;
            }
        },
        UNKNOWN {
            @Override
            public String getMainText(ProtoBuf suggestion) {
                return "";
            }

            @Override
            public String getSecondaryText(ProtoBuf suggestion) {
                return "";
            }
        };

        /**
         * Receives the whole suggestion entry, not the inner sub-message, and must not return
         * null, since cursor text columns use the result directly.
         */
        public abstract String getMainText(ProtoBuf suggestion);

        public abstract String getSecondaryText(ProtoBuf suggestion);
    }
}

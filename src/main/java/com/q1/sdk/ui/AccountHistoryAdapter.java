/*
 * Shows the caller's AccountHistory list in a ListView. getView inflates a row or reuses a
 * recycled one, fills in the account text and wires the delete button to deleteAccount. Deleting
 * changes the shared list, removes the account through AccountHistoryDao, redraws the list and
 * then calls the optional listener, so the caller's list and the stored history change together.
 */
package com.q1.sdk.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;

import java.util.List;

/**
 * Rows of the saved-account dropdown on the login page. Each row shows the account and a delete
 * button; deleting removes the account from the list and from the history database, then tells
 * the listener.
 */
class AccountHistoryAdapter extends BaseAdapter {

    interface OnAccountDeleteListener {
        void onAccountDelete(AccountHistory history);
    }

    /**
     * The caller's list is held by reference, so a delete here also changes the caller's list, and
     * getCount and getItem always read its current contents.
     */
    private final List<AccountHistory> histories;
    private OnAccountDeleteListener onAccountDeleteListener;

    AccountHistoryAdapter(List<AccountHistory> histories) {
        this.histories = histories;
    }

    void setOnAccountDeleteListener(OnAccountDeleteListener listener) {
        this.onAccountDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public AccountHistory getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so after a delete every row below it takes a new id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    ResourceHelper.getLayoutId("q1_item_account_history"), parent, false);
        }
        final AccountHistory history = getItem(position);
        TextView accountText = (TextView) view.findViewById(ResourceHelper.getIdByName("q1history_account"));
        accountText.setText(history.getAccount());
        // A new listener is set on every bind because a recycled row must delete the history at
        // its current position, not the one it was first built for.
        view.findViewById(ResourceHelper.getIdByName("q1history_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(history);
            }
        });
        return view;
    }

    private void deleteAccount(AccountHistory history) {
        histories.remove(history);
        AccountHistoryDao.getInstance().delete(history.getAccount());
        // The redraw comes after both removals, so the refreshed list no longer holds the row, and
        // the listener runs last, once list and database have both dropped the account.
        notifyDataSetChanged();
        if (onAccountDeleteListener != null) {
            onAccountDeleteListener.onAccountDelete(history);
        }
    }
}

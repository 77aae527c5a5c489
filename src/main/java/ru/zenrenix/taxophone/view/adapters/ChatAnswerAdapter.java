/*
 * Lists ready-made chat answers as buttons in a RecyclerView, one button per string. setAnswers
 * replaces the backing list. Each bound row sets the button label and passes the button and its
 * position to the inherited click binding, so the selected answer is known by its index.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class ChatAnswerAdapter extends SelectableAdapter {

    /**
     * Null until setAnswers is called. getItemCount then reports zero, so bindViewHolder is never
     * reached with a null list.
     */
    private List<String> answers;

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AnswerViewHolder) holder, position);
    }

    /**
     * Does not notify the RecyclerView, so the caller must refresh the adapter after setting new
     * answers.
     */
    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public void bindViewHolder(AnswerViewHolder holder, int position) {
        holder.bind(answers.get(position), position);
    }

    public AnswerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer,
                parent, false);
        return new AnswerViewHolder(view);
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public AnswerViewHolder(View view) {
            super(view);
            // The inflated row itself is used as the button, so the root element of
            // list_item_chat_answer must be a Button or this cast throws.
            button = (Button) view;

        }

        public void bind(String an, int position) {
            button.setText(an);
            bindClickListener(button, position);
        }
    }

}

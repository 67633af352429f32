/*
 * Shows saved course grades in a RecyclerView, one card per course, and lets the user rename a
 * course, enter or clear its final score, or delete it with undo from a popup menu on each card.
 * onBindViewHolder builds each card's text from the midterm and final: either a letter grade from
 * the 40/60 weighted mean or the lowest final still needed. Menu actions run in RowMenuListener,
 * which edits KayitliNotlar.savedGrades at the position captured when the menu opened. It then
 * notifies the adapter and writes the whole list as JSON to shared preferences. Taps on a card
 * body go to one static RowClickListener shared by every adapter instance.
 */
package app.grades.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import lvnt.kbunothesaplama.grades.CourseGrade;

import com.google.gson.GsonBuilder;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import lvnt.kbunothesaplama.R;
import lvnt.kbunothesaplama.activities.KayitliNotlar;

public class GradeAdapter extends RecyclerView.Adapter<GradeAdapter.GradeViewHolder> {

    /**
     * Static, so the last listener set on any GradeAdapter receives taps from the rows of every
     * instance. GradeViewHolder.onClick calls it directly, so it must be set before a row is
     * tapped.
     */
    private static RowClickListener clickListener;
    private final List<CourseGrade> grades;
    /**
     * Made visible by the delete action when the list becomes empty, and hidden again by undo.
     */
    private final TextView emptyView;
    private final Resources resources;

    public GradeAdapter(List<CourseGrade> grades, Resources resources, TextView emptyView) {
        this.grades = grades;
        this.resources = resources;
        this.emptyView = emptyView;
    }

    // Weighted grade: 40% midterm, 60% final; a final below 50 fails regardless.
    private String gradeLabel(byte midterm, byte finalScore) {
        // Example: midterm 70 and final 60 give 28 + 36 = 64.0, which is returned as "64.0 - C".
        // The mean is computed first, but any final under 50 returns "-" whatever the mean is.
        float weightedGrade = (float) (0.4d * midterm + finalScore * 0.6d);
        if (finalScore < 50) {
            return "-";
        }
        // Neighbouring ranges share their endpoints, so a boundary value takes the earlier branch:
        // exactly 64.5 is C, not B2. A mean below 59.5 matches no branch and falls through to "-".
        if (weightedGrade >= 59.5d && weightedGrade <= 64.5d) {
            return weightedGrade + " - C";
        } else if (weightedGrade >= 64.5d && weightedGrade <= 69.5d) {
            return weightedGrade + " - B2";
        } else if (weightedGrade >= 69.5d && weightedGrade <= 79.5d) {
            return weightedGrade + " - B1";
        } else if (weightedGrade >= 79.5d && weightedGrade <= 89.5d) {
            return weightedGrade + " - A2";
        } else if (weightedGrade >= 89.5d && weightedGrade <= 100.0f) {
            return weightedGrade + " - A1";
        }
        return "-";
    }

    /**
     * The clicked view is ignored. The menu is anchored to the row's menu button and gets the
     * holder's adapter position as read at click time, not at bind time.
     */
    private void onCardClick(GradeViewHolder holder, View source) {
        showCardMenu(holder.menuButton, holder.getAdapterPosition());
    }

    // Lowest final score (from 50 up) that reaches the first passable threshold for this midterm.
    private byte requiredFinalScore(byte midterm) {
        float[] thresholds = {59.5f, 64.5f, 69.5f, 79.5f, 89.5f};
        int requiredFinal = 0;
        // Example: midterm 40 needs 16 + 0.6 × final ≥ 59.5; a final of 72 gives 59.2 and 73 gives
        // 59.8, so 73 is returned. Midterm 100 already reaches 70 with a final of 50, so 50 is
        // returned. Because 59.5 is the lowest threshold, the method returns during the first
        // outer pass whenever it is reachable. If no final up to 100 reaches it, the higher
        // thresholds cannot be reached either, and 0 is returned.
        for (int i = 0; i < thresholds.length; i++) {
            for (byte finalScore = 50; finalScore <= 100; finalScore++) {
                if ((float) (0.4d * midterm + 0.6d * finalScore) >= thresholds[i]) {
                    requiredFinal = finalScore;
                    break;
                }
            }
            if (requiredFinal != 0) {
                return (byte) requiredFinal;
            }
        }
        return (byte) requiredFinal;
    }

    private void showCardMenu(View anchor, int position) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.card_menu, popupMenu.getMenu());
        // The listener keeps this position and the anchor's context for every action taken on the
        // chosen row.
        popupMenu.setOnMenuItemClickListener(new RowMenuListener(position, anchor));
        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(GradeViewHolder holder, int position) {
        CourseGrade course = grades.get(position);
        holder.courseName.setText(course.getCourseName());

        String minimumText;
        String midtermText = resources.getString(R.string.midterm) + ": " + course.getPoints();
        // Binding writes the computed minimum back into the course through setMinGrade. The stored
        // value is therefore refreshed each time a row without a passing result is drawn.
        if (!course.getFinalEntered()) {
            // INVISIBLE, not GONE: the final fields keep their layout space, so the row height
            // does not change when a final is entered.
            holder.spacerText.setVisibility(View.INVISIBLE);
            holder.finalText.setVisibility(View.INVISIBLE);
            course.setMinGrade(requiredFinalScore(course.getPoints()));
            minimumText = "Min. Final: " + course.getMinGrade();
            holder.minGradeText.setText(minimumText);
            holder.minGradeText.setTextColor(Color.parseColor("#00b126"));
        } else {
            holder.spacerText.setVisibility(View.VISIBLE);
            holder.finalText.setVisibility(View.VISIBLE);
            String finalText = "Final: " + course.getFinalScore();
            holder.finalText.setText(finalText);

            // A "-" label means the final is under 50 or the mean is below 59.5. The row then
            // shows, as the makeup minimum, the same lowest final that requiredFinalScore gives
            // for the midterm.
            String gradeLabel = gradeLabel(course.getPoints(), course.getFinalScore());
            if (gradeLabel.equals("-")) {
                holder.minGradeText.setTextColor(Color.parseColor("#fff51117"));
                course.setMinGrade(requiredFinalScore(course.getPoints()));
                minimumText = resources.getString(R.string.min_makeup) + ": " + course.getMinGrade();
            } else {
                holder.minGradeText.setTextColor(Color.parseColor("#FFBDBDBD"));
                minimumText = resources.getString(R.string.result) + ": " + gradeLabel;
            }
            holder.minGradeText.setText(minimumText);
        }
        holder.midtermText.setText(midtermText);
        // Set on every bind because a holder is reused for other rows. The lambda reads the
        // position from the holder when tapped, so it follows whatever row the holder shows now.
        holder.menuButton.setOnClickListener(view -> onCardClick(holder, view));
    }

    @Override
    public GradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so that the row layout's size parameters apply.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.not_liste_satiri, parent, false);
        return new GradeViewHolder(row);
    }

    public void setClickListener(RowClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The delete and undo actions check this count after changing KayitliNotlar.savedGrades to
        // decide whether the empty view shows.
        return grades.size();
    }

    /**
     * Handles the popup menu of one row. position is fixed when the menu opens, and every action
     * indexes KayitliNotlar.savedGrades with it.
     */
    private class RowMenuListener implements PopupMenu.OnMenuItemClickListener {

        private final int position;
        private final View anchorView;
        private final Context context;

        RowMenuListener(int position, View anchorView) {
            this.position = position;
            this.context = anchorView.getContext();
            this.anchorView = anchorView;
        }

        /**
         * Positive-button handler. The AlertDialog closes itself after a button click, so only the
         * rename, redraw, save and keyboard need handling here.
         */
        private void onSaveLectureGrade(EditText input, DialogInterface dialog, int which) {
            KayitliNotlar.savedGrades.get(position).setCourseName(input.getText().toString());
            GradeAdapter.this.notifyDataSetChanged();
            saveGrades();
            hideKeyboard(input);
        }

        private void onCancelLectureEdit(EditText input, DialogInterface dialog, int which) {
            hideKeyboard(input);
        }

        /**
         * Handles the hardware Enter key or the keyboard's Done action in the name field. Unlike
         * the button path, it must dismiss the dialog itself. Returning true consumes the action;
         * any other key returns false so the field handles it normally.
         */
        private boolean onLectureEditorAction(EditText input, AlertDialog dialog, TextView textView, int actionId, KeyEvent event) {
            boolean wasHandled = false;
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                wasHandled = true;
                KayitliNotlar.savedGrades.get(position).setCourseName(input.getText().toString());
                GradeAdapter.this.notifyDataSetChanged();
                hideKeyboard(input);
                dialog.dismiss();
                saveGrades();
            }
            return wasHandled;
        }

        /**
         * An empty field clears the final: score 0 and finalEntered false, so the row falls back
         * to showing the minimum final. Otherwise the digits are parsed as a byte. The text
         * watcher caps typed values at 100, which is within the byte range.
         */
        private void onSaveFinalGrade(EditText input, DialogInterface dialog, int which) {
            boolean isFinalEntered;
            CourseGrade savedGrade;
            if (input.getText().toString().isEmpty()) {
                KayitliNotlar.savedGrades.get(position).setFinalScore((byte) 0);
                savedGrade = KayitliNotlar.savedGrades.get(position);
                isFinalEntered = false;
            } else {
                byte finalScore = Byte.parseByte(input.getText().toString());
                KayitliNotlar.savedGrades.get(position).setFinalScore(finalScore);
                savedGrade = KayitliNotlar.savedGrades.get(position);
                isFinalEntered = true;
            }
            savedGrade.setFinalEntered(isFinalEntered);
            GradeAdapter.this.notifyDataSetChanged();
            hideKeyboard(input);
            saveGrades();
        }

        private void onCancelFinalEdit(EditText input, DialogInterface dialog, int which) {
            hideKeyboard(input);
        }

        /**
         * Applies the same empty-or-parse rules as onSaveFinalGrade, reached from the keyboard
         * instead of the button, so it also dismisses the dialog.
         */
        private boolean onFinalEditorAction(EditText input, AlertDialog dialog, TextView textView, int actionId, KeyEvent event) {
            boolean wasHandled = false;
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                wasHandled = true;
                if (input.getText().toString().isEmpty()) {
                    KayitliNotlar.savedGrades.get(position).setFinalScore((byte) 0);
                    KayitliNotlar.savedGrades.get(position).setFinalEntered(false);
                    GradeAdapter.this.notifyDataSetChanged();
                } else {
                    byte finalScore = Byte.parseByte(input.getText().toString());
                    KayitliNotlar.savedGrades.get(position).setFinalScore(finalScore);
                    KayitliNotlar.savedGrades.get(position).setFinalEntered(true);
                    GradeAdapter.this.notifyDataSetChanged();
                    saveGrades();
                }
                hideKeyboard(input);
                dialog.dismiss();
                saveGrades();
            }
            return wasHandled;
        }

        /**
         * Puts the removed course back at the index it was deleted from, hides the empty view,
         * saves, and confirms with a second snackbar.
         */
        private void undoDelete(CourseGrade removedCourse, View view) {
            KayitliNotlar.savedGrades.add(position, removedCourse);
            GradeAdapter.this.notifyItemInserted(position);
            if (GradeAdapter.this.getItemCount() != 0) {
                GradeAdapter.this.emptyView.setVisibility(View.GONE);
            }
            saveGrades();
            showUndoSnackbar(view, GradeAdapter.this.resources.getString(R.string.grade_restore));
        }

        /**
         * Hides the soft keyboard that was forced open for the dialog, using the input field's
         * window token.
         */
        void hideKeyboard(EditText input) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }

        @Override
        @SuppressLint("NonConstantResourceId")
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A fresh dialog layout is inflated on each menu click, with no parent because the
            // dialog supplies one. Both edit cases look up the same editText in it.
            View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_alert, null, false);
            switch (menuItem.getItemId()) {
                case R.id.edit_lecture_grade:
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is forced open before the dialog appears, so the name can be
                    // typed at once.
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    AlertDialog.Builder lectureDialogBuilder = new AlertDialog.Builder(context);
                    EditText lectureInput = dialogView.findViewById(R.id.editText);
                    lectureDialogBuilder.setTitle(R.string.edit_lecture)
                            .setView(dialogView)
                            .setIcon(R.drawable.mode_edit)
                            .setPositiveButton(R.string.kaydet, (dialog, which) -> onSaveLectureGrade(lectureInput, dialog, which))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelLectureEdit(lectureInput, dialog, which));

                    AlertDialog lectureDialog = lectureDialogBuilder.create();
                    // An outside tap does not close the dialog. Its buttons and its editor action
                    // each hide the keyboard when they close it.
                    lectureDialog.setCanceledOnTouchOutside(false);
                    lectureDialog.show();

                    // Filled after show() with the current name, and the cursor is put at the end
                    // so typing appends to it.
                    lectureInput.setText(KayitliNotlar.savedGrades.get(position).getCourseName());
                    lectureInput.setSelection(lectureInput.getText().length());
                    lectureInput.setOnEditorActionListener((editorView, actionId, event) -> onLectureEditorAction(lectureInput, lectureDialog, editorView, actionId, event));
                    return true;
                case R.id.edit_final_grade:
                    AlertDialog.Builder finalDialogBuilder = new AlertDialog.Builder(context);
                    EditText finalInput = dialogView.findViewById(R.id.editText);
                    // Prefilled only when a final has been entered, so an unset final (stored as
                    // 0) shows as an empty field rather than "0". The text is set before the
                    // watcher is attached, so the watcher does not check it.
                    if (KayitliNotlar.savedGrades.get(position).getFinalEntered()) {
                        finalInput.setText(String.valueOf(KayitliNotlar.savedGrades.get(position).getFinalScore()));
                    }

                    // Clamp the typed final score to 100.
                    finalInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void afterTextChanged(Editable editable) {
                            try {
                                // Empty text makes parseDouble throw, and the catch lets it pass, so
                                // the field can be cleared; digits beyond the int range are capped
                                // too. Writing "100" re-fires this watcher, but 100 is not above
                                // 100, so it stops.
                                if (Double.parseDouble(editable.toString()) > 100) {
                                    finalInput.setText("100");
                                    finalInput.setSelection(3);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }
                    });

                    InputMethodManager finalInputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    finalInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    finalDialogBuilder.setTitle(R.string.edit_final)
                            .setMessage(R.string.edit_final_msg)
                            .setView(dialogView)
                            .setIcon(R.drawable.mode_edit)
                            .setPositiveButton(R.string.kaydet, (dialog, which) -> onSaveFinalGrade(finalInput, dialog, which))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelFinalEdit(finalInput, dialog, which));

                    AlertDialog finalDialog = finalDialogBuilder.create();
                    finalDialog.setCanceledOnTouchOutside(false);
                    finalDialog.show();

                    // Digits only, no sign or decimal point.
                    finalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    finalInput.setSelection(finalInput.getText().length());
                    // About three characters wide, enough for "100".
                    finalInput.setEms(3);
                    finalInput.setOnEditorActionListener((editorView, actionId, event) -> onFinalEditorAction(finalInput, finalDialog, editorView, actionId, event));
                    return true;
                case R.id.delete:
                    // The course object is kept before removal so the undo action can reinsert the
                    // same object.
                    CourseGrade removedCourse = KayitliNotlar.savedGrades.get(position);
                    KayitliNotlar.savedGrades.remove(position);
                    GradeAdapter.this.notifyItemRemoved(position);
                    if (GradeAdapter.this.getItemCount() == 0) {
                        GradeAdapter.this.emptyView.setVisibility(View.VISIBLE);
                    }

                    String deletedText = GradeAdapter.this.resources.getString(R.string.snack_delete);
                    Snackbar snackbar = Snackbar.make(anchorView, deletedText, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.undo, snackbarView -> undoDelete(removedCourse, snackbarView));
                    // Overrides the LENGTH_LONG given to make() with LENGTH_SHORT.
                    snackbar.setDuration(Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.actionBarRengi));
                    snackbar.show();
                    // The deletion is saved at once. If undo is tapped, undoDelete saves again
                    // with the course restored.
                    saveGrades();
                    return true;
                default:
                    return false;
            }
        }

        // Persist the whole grade list as JSON in shared preferences.
        void saveGrades() {
            // Serializes the entire list, not just the changed row, and overwrites the "notlar"
            // entry. apply() writes in the background without blocking the caller.
            String jsonString = new GsonBuilder().create().toJson(KayitliNotlar.savedGrades);
            SharedPreferences preferences = context.getSharedPreferences("lvnt.kbunothesaplama", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("notlar", jsonString);
            preferencesEditor.apply();
        }

        void showUndoSnackbar(View view, String text) {
            Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
            snackbar.setDuration(Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.actionBarRengi));
            snackbar.show();
        }
    }

    /**
     * Holds the views of one card. A click on the card goes to the static listener with the
     * current position, while the menu button gets its own listener in onBindViewHolder.
     */
    static class GradeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView courseName;
        TextView midtermText;
        ImageView menuButton;
        TextView finalText;
        TextView minGradeText;
        TextView spacerText;

        GradeViewHolder(View itemView) {
            super(itemView);
            courseName = itemView.findViewById(R.id.ders);
            midtermText = itemView.findViewById(R.id.vize);
            minGradeText = itemView.findViewById(R.id.min_deger);
            spacerText = itemView.findViewById(R.id.bosluk);
            finalText = itemView.findViewById(R.id.final_not);
            menuButton = itemView.findViewById(R.id.uc_nokta);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onCardAction(getAdapterPosition(), view);
        }
    }

    /**
     * Receives the adapter position and the clicked view when a card body is tapped.
     */
    public interface RowClickListener {
        void onCardAction(int position, View view);
    }
}

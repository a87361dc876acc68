/*
 * Shows an in-app rating prompt at most about once every three days until the user reaches the
 * store review step. init checks the reviewed flag and throttle time kept in PreferencesManager,
 * then builds a five-star dialog; star taps update selectedStars and confirm logs the rating.
 * Ratings of 4 or 5 swap in a store prompt that tries the Play in-app review and falls back to
 * store links, while lower ratings swap in a feedback form. PreferencesManager and LogEvents
 * instances must already exist.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewManager {
    private final String REVIEW_PREFERENCES_KEY = "reviewed-review-manager";
    private final String THROTTLE_PREFERENCES_KEY = "throttle-review-manager";
    private final Integer DAYS_THROTTLE_LIMIT = 3;

    private Context m_context;
    private Activity m_activity;
    private Dialog m_dialog;

    /**
     * Zero means no star chosen yet; otherwise 1 to 5, set by selectStar and checked by confirm.
     */
    public int selectedStars = 0;

    /**
     * Order matters: the button at index i stands for i + 1 stars.
     */
    private int[] m_starsArray = new int[] {
            R.id.reviewStar1,
            R.id.reviewStar2,
            R.id.reviewStar3,
            R.id.reviewStar4,
            R.id.reviewStar5,
    };

    public ReviewManager(Context context, Activity activity){
        this.m_context = context;
        this.m_activity = activity;
    }

    /**
     * Returns without showing anything when already reviewed or still inside the throttle window;
     * a non-null description replaces the layout's text.
     */
    public void init(String description){
        Boolean reviewed = PreferencesManager.getInstance().getPreference(REVIEW_PREFERENCES_KEY, false);
        float throttleUntil = PreferencesManager.getInstance().getPreference(THROTTLE_PREFERENCES_KEY, 0f);

        if(reviewed) return;

        // The throttle is stored as epoch milliseconds in a float; with nothing stored it reads as
        // 0, the epoch, so the first call passes.
        Calendar lastCheckTime = Calendar.getInstance();
        lastCheckTime.setTimeInMillis((long) throttleUntil);
        if(new Date().getTime() < lastCheckTime.getTime().getTime()) return;
        // The next allowed time, three days from now, is saved before the dialog appears, so
        // dismissing the prompt still delays the next one.
        Calendar throttleUntilTime = Calendar.getInstance();
        throttleUntilTime.add(Calendar.DATE, DAYS_THROTTLE_LIMIT);
        PreferencesManager.getInstance().setPreference(THROTTLE_PREFERENCES_KEY, (float) throttleUntilTime.getTimeInMillis());

        m_dialog = new Dialog(this.m_context, R.style.AppRoundedModalStyle);
        Window dialogWindow = m_dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setBackgroundDrawableResource(R.drawable.rounded_modal_sheet);

        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setContentView(R.layout.document_review);

        if(description != null){
            TextView descriptionView = m_dialog.findViewById(R.id.reviewDescription);
            descriptionView.setText(description);
        }

        for(int i = 0; i < m_starsArray.length; ++i){
            // A copy is needed because the lambda can only capture effectively final locals.
            int finalI = i;
            ImageButton starButton = m_dialog.findViewById(m_starsArray[i]);
            starButton.setOnClickListener(view -> {
                selectStar(finalI);
            });
        }

        Button confirmButton = m_dialog.findViewById(R.id.reviewConfirm);
        confirmButton.setOnClickListener(view -> {
            confirm();
        });

        m_dialog.show();
    }

    /**
     * Tapping the third star (index 2) sets selectedStars to 3, fills stars 0 to 2 and empties the
     * rest.
     */
    private void selectStar(int index){
        selectedStars = index + 1;

        for(int i = 0; i < m_starsArray.length; ++i){
            ImageButton starButton = m_dialog.findViewById(m_starsArray[i]);
            if(i <= index){
                starButton.setImageResource(R.drawable.star_selected);
            }else{
                starButton.setImageResource(R.drawable.star);
            }
        }
    }

    private void confirm(){
        // With no star chosen the hint text turns to the danger color and the dialog stays as it
        // is.
        if(selectedStars == 0){
            TextView selectStarsText = m_dialog.findViewById(R.id.reviewSelectStars);
            selectStarsText.setTextColor(m_context.getResources().getColor(R.color.danger));
            return;
        }

        JSONObject info = new JSONObject();
        try {
            info.put("rating", selectedStars);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        LogEvents.instance.sendLogEvents("Rating Review", info);

        // 4 or 5 stars lead to the store prompt, 1 to 3 to the feedback form; setContentView
        // replaces the layout, so the following findViewById calls find the new views.
        if(selectedStars >= 4){
            m_dialog.setContentView(R.layout.document_review_store);

            Button noButton = m_dialog.findViewById(R.id.reviewStoreLater);
            Button yesButton = m_dialog.findViewById(R.id.reviewStore);

            noButton.setOnClickListener(view -> {
                m_dialog.dismiss();
            });

            yesButton.setOnClickListener(view -> {
                reviewOnStore();
            });
        }else {
            m_dialog.setContentView(R.layout.document_review_feedback);

            Button feedbackSendButton = m_dialog.findViewById(R.id.reviewFeedbackSend);
            TextInputEditText feedbackInput = m_dialog.findViewById(R.id.reviewFeedbackInput);

            feedbackSendButton.setOnClickListener(view -> {
                sendFeedback(feedbackInput.getText().toString());
            });
        }
    }

    private void reviewOnStore(){
        // Marked reviewed before the store flow starts, whatever its outcome, so init never
        // prompts again.
        PreferencesManager.getInstance().setPreference(REVIEW_PREFERENCES_KEY, true);

        JSONObject info = new JSONObject();
        LogEvents.instance.sendLogEvents("Show Native Review", info);

        com.google.android.play.core.review.ReviewManager manager = ReviewManagerFactory.create(m_context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Runs when the review request finishes: on success the in-app flow is launched and the
        // dialog dismissed once it completes, and if launching fails the store-link fallback also
        // runs; a failed request goes straight to the fallback.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(m_activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    m_dialog.dismiss();
                });
                flow.addOnFailureListener(e -> reviewByStoreUrl());
            } else {
                // There was some problem, continue regardless of the result.
                reviewByStoreUrl();
            }
        });
    }

    private void reviewByStoreUrl(){
        final String appPackageName = m_context.getPackageName();
        m_dialog.dismiss();
        // Tries the market scheme first; when no app handles it, ActivityNotFoundException leads
        // to the web page for the same package.
        try {
            m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void sendFeedback(String feedback){
        // Blank or whitespace-only feedback is ignored and leaves the form open; otherwise the
        // trimmed text is logged and the dialog closes in finally, even if building the JSON
        // fails.
        if(feedback.trim().length() < 1) return;

        try {
            JSONObject info = new JSONObject();
            info.put("feedback", feedback.trim());

            LogEvents.instance.sendLogEvents("Review With Feedback", info);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            m_dialog.dismiss();
        }
    }

}

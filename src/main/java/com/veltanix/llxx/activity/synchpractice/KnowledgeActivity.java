/*
 * Runs a chapter's practice quiz. Questions for the chapter id passed in the intent are fetched
 * page by page over POST and appended to tDataSource, and tCurrentQuestionNum picks the one shown.
 * initializationView redraws everything from that index: tSplitAnswer fills the correct-answer
 * flags in tAnswer and picks single or multiple choice, then the learner's flags in tAnswerSource
 * are reset. Radio clicks edit tAnswerSource; single choice judges at once, while multiple choice
 * waits for the confirm button. Judging compares the two arrays, reports the result through
 * TheoryManager and, when the answer is correct, advances after a two-second pause guarded by
 * isWait.
 */
package com.veltanix.llxx.activity.synchpractice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.Page;
import com.veltanix.llxx.bean.Question;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.ActivityUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnowledgeActivity extends BaseActivity {

    /**
     * Intent extra key whose string value is sent as chapterbh in each page request.
     */
    public static final String EXTRA_BH = "bh";

    private Context context = this;
    private ImageView titleImg;
    private TextView tQuestionTitle, tAnswerTitle, tAnswerTitleRight, tAnswerDescrpytion, tExamTitle;
    private RadioButton tRadio1, tRadio2, tRadio3, tRadio4;
    private Button tPreviousButton, tNextButton, tAnswersure;
    /**
     * Index into tDataSource of the question on screen; it counts across all pages loaded so far,
     * not only the latest one.
     */
    private int tCurrentQuestionNum;
    private ImageView tQuestionImage, tAnwserImage;
    /**
     * Grows by one page of questions per successful request and is never cleared, so questions
     * from earlier pages stay reachable with the previous button.
     */
    private List<Question> tDataSource = new ArrayList<>();
    private LinearLayout tBase1layout, tBase2layout;
    /**
     * Set by tSplitAnswer for each question; true when the correct answer has a single entry,
     * which makes a radio click judge at once.
     */
    private boolean isSingleChoise = true;
    /**
     * Four flags, one per option: tAnswerSource is what the learner has ticked and tAnswer is the
     * correct answer; judging needs all four pairs to match.
     */
    private boolean[] tAnswerSource, tAnswer;
    /**
     * Stack of indices picked at random by the next button or the auto-advance, popped by the
     * previous button to go back.
     */
    private List<Integer> tRandomArray;
    private boolean isRandom;
    /**
     * True during the two-second pause after a correct answer, so judging returns early and
     * nothing is submitted again until the view advances.
     */
    private boolean isWait = false;
    //当前题的题目id
    private String queBh;

    /**
     * Holds only paging state here; question text comes from tDataSource, and initializationView
     * uses its own local of the same name.
     */
    private Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge);
        titleImg = findViewById(R.id.titleImg);
        tQuestionTitle = findViewById(R.id.question_title);
        tQuestionImage = findViewById(R.id.question_image);
        tRadio1 = findViewById(R.id.radioButton);
        tRadio2 = findViewById(R.id.radioButton2);
        tRadio3 = findViewById(R.id.radioButton3);
        tRadio4 = findViewById(R.id.radioButton4);
        setRadioSelectAction(tRadio1);
        setRadioSelectAction(tRadio2);
        setRadioSelectAction(tRadio3);
        setRadioSelectAction(tRadio4);
        tAnwserImage = findViewById(R.id.anwser_image);
        tAnswerTitle = findViewById(R.id.answer_title);
        tAnswerTitleRight = findViewById(R.id.answer_titleright);
        tAnswerDescrpytion = findViewById(R.id.answer_descrpytion);
        tPreviousButton = findViewById(R.id.font_button);
        tExamTitle = findViewById(R.id.exam_title);
        tNextButton = findViewById(R.id.next_button);
        tAnswersure = findViewById(R.id.answersure);
        tBase1layout = findViewById(R.id.answerbase1);
        tBase2layout = findViewById(R.id.answerbase2);

        // Keeps the display on while this screen's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.tAnswerSource = new boolean[]{false, false, false, false};
        this.tAnswer = new boolean[]{false, false, false, false};
        this.tRandomArray = new ArrayList<>();
        this.isRandom = false;

        this.tCurrentQuestionNum = 0;

        tPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first index the press changes nothing and only redraws. In random mode it
                // takes the last recorded pick off the stack and shows it, or picks a fresh random
                // index when no history is left.
                if (tCurrentQuestionNum != 0) {
                    if (isRandom) {
                        if (tRandomArray.size() > 0) {
                            tCurrentQuestionNum = tRandomArray.get(tRandomArray.size() - 1);
                            tRandomArray.remove(tRandomArray.size() - 1);
                        } else {
                            Random random = new Random();
                            tCurrentQuestionNum = random.nextInt(tDataSource.size());
                        }
                    } else {
                        tCurrentQuestionNum--;
                    }
                }
                initializationView();
            }
        });

        tNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last loaded question the page number is raised before getData because the
                // request URL is built from it; if the last page is already loaded the press does
                // nothing. The redraw below runs at once and shows the same question until the
                // response arrives.
                if (tCurrentQuestionNum == tDataSource.size() - 1) {
                    //如果页数不是最后一页
                    if (question.getPage().getCurrentPage() != question.getPage().getTotalPage()) {
                        question.getPage().setCurrentPage(question.getPage().getCurrentPage() + 1);
                        getData();
                    }
                } else if (isRandom) {
                    Random random = new Random();
                    tCurrentQuestionNum = random.nextInt(tDataSource.size());
                    tRandomArray.add(tCurrentQuestionNum);
                } else {
                    tCurrentQuestionNum++;
                }
                initializationView();
            }
        });

        tAnswersure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tJudgementTheAnswerisCorrect();
            }
        });

        // Paging starts at page 1; the remaining page fields are filled from the first response.
        question = new Question();

        question.setPage(new Page());
        question.getPage().setCurrentPage(1);
        getData();
    }

    private void getData() {
        // Both buttons stay disabled until a response or an error arrives, so a second press
        // cannot request the same page twice or move the index while loading.
        tPreviousButton.setEnabled(false);
        tNextButton.setEnabled(false);

        String url = AddressManager.getChapterQuestionList(question.getPage().getCurrentPage());

        Map<String, String> params_body = new HashMap<>();
        // The body carries the chapter id under chapterbh, the header carries the stored access
        // token, and the request times out after 15 seconds.
        params_body.put("chapterbh", getIntent().getStringExtra(EXTRA_BH));
        JSONObject jsonObject = new JSONObject(params_body);

        Map<String, String> hashMap_header = new HashMap<>();
        hashMap_header.put("Authorization", LUser.getLUser(context).getAccessToken());

        new XY_VolleyRequest<JSONObject>(context)
                .jsonObjectRequest(Request.Method.POST, url, jsonObject, hashMap_header, 15 * 1000,
                        new XY_VolleyCallBackListener<JSONObject>() {
                            @Override
                            public void onSuccessResponse(JSONObject response) {
                                tPreviousButton.setEnabled(true);
                                tNextButton.setEnabled(true);
                                try {
                                    String resultCode = response.getString("resultCode");
                                    // Result code 0 is success; -2 is handed to the shared request
                                    // manager's completion listener with "2"; any other code is
                                    // shown as a toast.
                                    if (resultCode.equals("0")) {
                                        JSONObject jsonPage = response.getJSONObject("page");
                                        // The server's page values replace the local ones, so the
                                        // totalPage checked by the next button comes from here.
                                        question.getPage().setCurrentPage(jsonPage.getInt("currentPage"));
                                        question.getPage().setPageSize(jsonPage.getInt("pageSize"));
                                        question.getPage().setTotalPage(jsonPage.getInt("totalPage"));
                                        question.getPage().setTotalLine(jsonPage.getInt("totalLine"));

                                        JSONArray questionList = response.getJSONArray("record");
                                        List<Question> list = new Gson().fromJson(questionList.toString(), new TypeToken<List<Question>>() {
                                        }.getType());
                                        // Appended, not replaced, so the indices of earlier
                                        // questions stay valid.
                                        tDataSource.addAll(list);

                                        // On later pages the index sat on the last old question,
                                        // so one step moves it to the first new one. Example: page
                                        // 1 held 10 questions and the learner is on index 9; once
                                        // page 2 adds 10 more, the index becomes 10 and the
                                        // counter reads 11/20. On page 1 the index stays 0.
                                        if (question.getPage().getCurrentPage() != 1) {
                                            tCurrentQuestionNum++;
                                        }
                                        initializationView();
                                    } else if (resultCode.equals("-2")) {
                                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                                    } else {
                                        // The page asked for did not come, so the next press asks
                                        // for it again.
                                        question.getPage().setCurrentPage(question.getPage().getCurrentPage() - 1);
                                        String msg = response.getString("msg");
                                        ToastManager.showToast(context, msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Undoes the page increase made by the next button, so the next
                                // press requests the same page again.
                                question.getPage().setCurrentPage(question.getPage().getCurrentPage() - 1);
                                ToastManager.showToast(context, getString(R.string.load_fail));
                                tPreviousButton.setEnabled(true);
                                tNextButton.setEnabled(true);
                            }
                        });
    }

    /**
     * Wires one option button: the click updates the selection and, in single-choice mode, judges
     * right away, even when the click has just cleared the selection.
     */
    private void setRadioSelectAction(RadioButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializationSelectRadio(button);
                if (isSingleChoise) {
                    tJudgementTheAnswerisCorrect();
                }
            }
        });
    }

    private void initializationView() {
        // Answer panels, image and confirm button are hidden first; tSplitAnswer below shows the
        // confirm button again for multiple choice, so this order matters.
        tBase1layout.setVisibility(View.GONE);
        tBase2layout.setVisibility(View.GONE);
        tQuestionImage.setVisibility(View.GONE);
        tAnswersure.setVisibility(View.GONE);

        // Nothing is shown until the first page arrives.
        if (tDataSource.size() == 0) {
            return;
        }

        Question question = tDataSource.get(tCurrentQuestionNum);

        queBh = question.getQuestionBh();
        String questionTitle = question.getQuestionTitle();
        String questionImage = question.getQuestionPic();
        String answerInfo = question.getAnswerInfo();
        String answerPick = question.getAnswerPick();
        String answerDescrpytion = question.getAnswerDescribe();

        tAnswerDescrpytion.setText(answerDescrpytion);
        tSplitAnswer(answerPick);
        // Option texts are comma separated; initializationSelectAnswer reads at least two and,
        // beyond two, reads exactly indices 2 and 3.
        String[] answerInfos = answerInfo.split(",");

        LinearLayout.LayoutParams params_questionImage = (LinearLayout.LayoutParams) tQuestionImage.getLayoutParams();

        // An image URL of one character or less counts as no image. Glide loads without disk
        // cache, and the load starts only if the activity is alive at that moment.
        if (!TextUtils.isEmpty(questionImage) && questionImage.length() > 1) {
            tQuestionImage.setVisibility(View.VISIBLE);
            if (ActivityUtils.isActivityAlive(this)) {
                Glide.with(context).load(questionImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                tQuestionImage.setImageBitmap(resource);
                            }
                        });
            }
        }

        // Runs after tSplitAnswer so the true/false icon it sets for two-option questions replaces
        // the single or multiple choice icon.
        initializationSelectAnswer(answerInfos);

        tQuestionImage.setLayoutParams(params_questionImage);
        tQuestionTitle.setText(questionTitle);
        // Counter such as 3/20: the position among the questions loaded so far.
        tExamTitle.setText((tCurrentQuestionNum + 1) + "/" + tDataSource.size());
    }

    /**
     * Decodes the drawable resource into a new bitmap on each call.
     */
    private void initializationImageView(ImageView imageView, int imageID) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageID);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Clears the learner's selection and unticks all four buttons before the option texts are
     * filled. Two or fewer entries hide options three and four and their divider lines; otherwise
     * entries 2 and 3 must exist.
     */
    private void initializationSelectAnswer(String[] answers) {
        tAnswerSource[0] = false;
        tAnswerSource[1] = false;
        tAnswerSource[2] = false;
        tAnswerSource[3] = false;
        initializationRadio();
        TextView detialline1 = findViewById(R.id.detialline1);
        TextView detialline2 = findViewById(R.id.detialline2);
        tRadio1.setText(answers[0]);
        tRadio2.setText(answers[1]);
        if (answers.length <= 2) {
            titleImg.setImageResource(R.drawable.judgechoice);
            tRadio3.setVisibility(View.GONE);
            tRadio4.setVisibility(View.GONE);
            detialline1.setVisibility(View.GONE);
            detialline2.setVisibility(View.GONE);
        } else {
            tRadio3.setText(answers[2]);
            tRadio4.setText(answers[3]);
            tRadio3.setVisibility(View.VISIBLE);
            tRadio4.setVisibility(View.VISIBLE);
            detialline1.setVisibility(View.VISIBLE);
            detialline2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the clicked button to index 0–3. In single choice each flag becomes true only at that
     * index and only if it was not already set, so clicking a ticked option clears it. From
     * {false,true,false,false}, a click on the second button gives all false, and a click on the
     * third gives {false,false,true,false}. Multiple choice toggles just that one flag.
     */
    private void initializationSelectRadio(RadioButton radioButton) {
        int num = 0;
        if (tRadio1 == radioButton) {
            num = 0;
        }
        if (tRadio2 == radioButton) {
            num = 1;
        }
        if (tRadio3 == radioButton) {
            num = 2;
        }
        if (tRadio4 == radioButton) {
            num = 3;
        }
        if (isSingleChoise) {
            for (int i = 0; i < tAnswerSource.length; i++) {
                tAnswerSource[i] = !tAnswerSource[i] && i == num;
            }
            // The buttons' own checked states are overwritten from the flags so the view matches
            // tAnswerSource.
            initializationRadio();
        } else {
            tAnswerSource[num] = !tAnswerSource[num];
            radioButton.setChecked(tAnswerSource[num]);
        }
    }

    private void initializationRadio() {
        tRadio1.setChecked(tAnswerSource[0]);
        tRadio2.setChecked(tAnswerSource[1]);
        tRadio3.setChecked(tAnswerSource[2]);
        tRadio4.setChecked(tAnswerSource[3]);
    }

    /**
     * Shows the result panels and judges by comparing all four flags, not by counting hits, so any
     * missing or extra tick makes the answer wrong.
     */
    private void tJudgementTheAnswerisCorrect() {
        if (isWait) {
            return;
        }
        tBase1layout.setVisibility(View.VISIBLE);
        tBase2layout.setVisibility(View.VISIBLE);
        String answer = "";
        for (int i = 0; i < tAnswer.length; i++) {
            if (tAnswer[i]) {
                // Builds the letters from the correct flags: 65 is 'A', so flags
                // {true,false,true,false} give "AC".
                int num = 65 + i;
                answer += Character.toString((char) num);
            }
        }
        tAnswerTitleRight.setText("正确答案：" + answer);
        if (tAnswer[0] == tAnswerSource[0] && tAnswer[1] == tAnswerSource[1] && tAnswer[2] == tAnswerSource[2] && tAnswer[3] == tAnswerSource[3]) {
            initializationImageView(tAnwserImage, R.drawable.ok);
            tAnswerTitle.setText("回答正确");
            tAnswerTitle.setTextColor(getResources().getColor(R.color.answer_true));
            tAnswerTitleRight.setTextColor(getResources().getColor(R.color.answer_true));
            ToastManager.showToast(this, "回答正确");

            // After 2000 ms the view advances, unless this is the last loaded question or the
            // learner has already moved on with the buttons, where it only redraws. The next page
            // is never requested from here.
            final int answered = tCurrentQuestionNum;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tCurrentQuestionNum == answered && tCurrentQuestionNum != tDataSource.size() - 1) {
                        if (isRandom) {
                            Random random = new Random();
                            tCurrentQuestionNum = random.nextInt(tDataSource.size());
                            tRandomArray.add(tCurrentQuestionNum);
                        } else {
                            tCurrentQuestionNum++;
                        }
                    }
                    // Cleared before redrawing so the next question can be judged.
                    isWait = false;
                    initializationView();
                }
            }, 2000);
            isWait = true;
            // The result goes to TheoryManager with the question id, "1" for correct and "0" for
            // wrong; a wrong answer leaves the view in place with no delay.
            TheoryManager.getInstance().submitAnswer(queBh, "1");
        } else {
            initializationImageView(tAnwserImage, R.drawable.error);
            tAnswerTitle.setText("回答错误");
            tAnswerTitle.setTextColor(getResources().getColor(R.color.answer_false));
            tAnswerTitleRight.setTextColor(getResources().getColor(R.color.answer_false));
            TheoryManager.getInstance().submitAnswer(queBh, "0");
        }
    }

    /**
     * answerPick holds 1-based option numbers separated by commas. "1,3" sets tAnswer to
     * {true,false,true,false} and multiple choice, while a single entry means single choice and
     * hides the confirm button. Entries outside 1–4 set no flag.
     */
    private void tSplitAnswer(String answerPick) {
        String[] separateds = answerPick.split(",");
        if (separateds.length == 1) {
            isSingleChoise = true;
            tAnswersure.setVisibility(View.GONE);
            titleImg.setImageResource(R.drawable.singlechoose);
        } else {
            isSingleChoise = false;
            tAnswersure.setVisibility(View.VISIBLE);
            titleImg.setImageResource(R.drawable.multichoose);
        }
        // Reset first because the same array is reused for every question.
        tAnswer[0] = false;
        tAnswer[1] = false;
        tAnswer[2] = false;
        tAnswer[3] = false;
        for (int i = 0; i < separateds.length; i++) {
            if (Objects.equals(separateds[i], "1")) {
                tAnswer[0] = true;
            }
            if (Objects.equals(separateds[i], "2")) {
                tAnswer[1] = true;
            }
            if (Objects.equals(separateds[i], "3")) {
                tAnswer[2] = true;
            }
            if (Objects.equals(separateds[i], "4")) {
                tAnswer[3] = true;
            }
        }
    }

    /**
     * Closes the screen when given the view with id quit; any other view is ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.quit) {
            finish();
        }
    }
}

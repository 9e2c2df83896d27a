/*
 * Lets the user set up, check or replace a security question and answer kept in preferences under
 * "app_lock_question" and "app_lock_answer". onCreate picks one mode from the stored pair and the
 * "changeQuestion" extra. onTextChanged unlocks the save button only while both trimmed fields are
 * longer than three characters. The save listener then acts by mode: new setup stores the pair and
 * goes on to EnterPasswordActivity with checkQuestion false, verify compares against the stored
 * pair and goes on with checkQuestion true, and change stores the pair and closes.
 */
package com.elneren.maxapplock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneren.maxapplock.common.PreferenceHelper;

public class AppLockSecurityActivity extends AppCompatActivity implements TextWatcher
{
	private EditText questionInput, answerInput;
	private Button saveButton;
	/**
	 * questionText and answerText are trimmed copies refreshed on every keystroke by
	 * onTextChanged; verify mode compares these, while the other modes read the inputs again at
	 * click time.
	 */
	private String questionText, answerText, savedQuestion, savedAnswer;
	private TextView qnaLengthHint;
	private Context context;
	private PreferenceHelper preferences = new PreferenceHelper();
	/**
	 * After onCreate exactly one of isNewSetup, isVerifyMode and isChangeMode is true; fromVault
	 * is only forwarded to the next screen.
	 */
	private boolean isNewSetup = false, isVerifyMode = false, isChangeMode = false, fromVault = false;


	private void setSaveClickListener()
	{
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Trimmed again at click time, so surrounding spaces are never stored in new setup
				// or change mode.
				String question = questionInput.getText().toString().trim(), answer = answerInput.getText().toString().trim();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(questionInput.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
				if (isNewSetup)
				{
					preferences.saveString(context, "app_lock_question", question);
					preferences.saveString(context, "app_lock_answer", answer);
					Intent i = new Intent(AppLockSecurityActivity.this, EnterPasswordActivity.class);
					i.putExtra("activity", AppLockSecurityActivity.class.getSimpleName());
					i.putExtra("checkQuestion", false);
					i.putExtra("fromVault", fromVault);
					// CLEAR_TOP, together with finish() below, keeps this screen from staying
					// under the password screen.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
				else if (isVerifyMode)
				{
					// Case-insensitive on both parts, e.g. stored "Blue" matches typed "blue"; the
					// question field holds the stored text and cannot be edited, so in practice
					// the answer decides.
					if (savedQuestion.equalsIgnoreCase(questionText) && savedAnswer.equalsIgnoreCase(answerText))
					{
						Intent i = new Intent(AppLockSecurityActivity.this, EnterPasswordActivity.class);
						i.putExtra("activity", AppLockSecurityActivity.class.getSimpleName());
						i.putExtra("checkQuestion", true);
						// Unlike new setup, the incoming fromVault value is not passed on here;
						// the next screen always gets false.
						i.putExtra("fromVault", false);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
					else
						Toast.makeText(context, getString(R.string.qna_dont_match), Toast.LENGTH_LONG).show();
				}
				else if (isChangeMode)
				{
					preferences.saveString(context, "app_lock_question", question);
					preferences.saveString(context, "app_lock_answer", answer);
					finish();
					Toast.makeText(context, getString(R.string.qna_changed), Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_lock_security);
		getSupportActionBar().setTitle(getString(R.string.app_lock_security));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		context = this;

		questionInput = (EditText) findViewById(R.id.xEtQuestion);
		answerInput = (EditText) findViewById(R.id.xEtAnswer);
		saveButton = (Button) findViewById(R.id.xBtnSave);
		qnaLengthHint = (TextView) findViewById(R.id.xTvQnaLength);

		questionInput.addTextChangedListener(this);
		answerInput.addTextChangedListener(this);
		// Stays unclickable until onTextChanged sees both fields long enough.
		saveButton.setClickable(false);

		// The empty default means nothing stored, which leads to new setup below.
		savedQuestion = preferences.getString(context, "app_lock_question", "");
		savedAnswer = preferences.getString(context, "app_lock_answer", "");
		isChangeMode = getIntent().getBooleanExtra("changeQuestion", false);
		fromVault = getIntent().getBooleanExtra("fromVault", false);
		// Both parts must be non-blank; a whitespace-only stored value counts as missing.
		if (!savedQuestion.trim().isEmpty() && !savedAnswer.trim().isEmpty())
		{
			if (!isChangeMode)
			{
				isVerifyMode = true;
				// setText fires onTextChanged, because the listeners were added above, so
				// questionText is filled before the user types.
				questionInput.setText(savedQuestion);
				questionInput.setClickable(false);
				questionInput.setFocusable(false);
				answerInput.requestFocus();
			}
		}
		else
		{
			isNewSetup = true;
			// Without a stored pair the "changeQuestion" extra is overridden and the first save
			// runs as new setup.
			isChangeMode = false;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(questionInput.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
				// No break follows, but this is the only case, so control simply reaches the super
				// call.
				finish();
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		questionText = questionInput.getText().toString().trim();
		answerText = answerInput.getText().toString().trim();
		Log.d("AppLockSecurityActivity", "question : " + questionText);
		// Needs at least four characters each after trimming, e.g. "abc" keeps save disabled,
		// "abcd" enables it.
		if (questionText.length() > 3 && answerText.length() > 3)
		{
			// The two-argument getColor with a theme exists from API 23; older devices use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				saveButton.setBackgroundColor(getResources().getColor(R.color.max_red, null));
			else
				saveButton.setBackgroundColor(getResources().getColor(R.color.max_red));
			qnaLengthHint.setVisibility(View.GONE);
			saveButton.setClickable(true);
			// The listener is set again on each qualifying keystroke; it reads the mode flags only
			// when clicked.
			setSaveClickListener();
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				saveButton.setBackgroundColor(getResources().getColor(R.color.light_grey_color, null));
			else
				saveButton.setBackgroundColor(getResources().getColor(R.color.light_grey_color));
			// In verify mode the question is fixed, so the length hint would only point at the
			// answer and is hidden.
			if (!isVerifyMode)
				qnaLengthHint.setVisibility(View.VISIBLE);
			else
				qnaLengthHint.setVisibility(View.GONE);
			// Removing the listener as well as unsetting clickable keeps a short pair from being
			// saved.
			saveButton.setOnClickListener(null);
			saveButton.setClickable(false);
		}
	}


	@Override
	public void afterTextChanged(Editable s)
	{

	}
}

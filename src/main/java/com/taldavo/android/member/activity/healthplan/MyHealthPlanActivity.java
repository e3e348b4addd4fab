/*
 * Shows the signed-in member's health plan subscription read-only, inside an activity that hosts
 * two fragments: a headless polling fragment and MyHealthPlanFragment. The fragment reads the
 * member and installation configuration from the MemberAppData singleton in onCreate, inflates its
 * layout in onCreateView and fills it through setupHealthPlanFields. That method switches between
 * a not-found layout with an Add button and a found layout with an Edit button, then shows or
 * hides the suffix, subscriber name, date of birth and relationship rows. Both buttons open
 * UpdateHealthPlanActivity for a result. A RESULT_OK reply carries the updated Subscription, which
 * replaces the fragment's copy before the fields are filled again.
 */
package com.taldavo.android.member.activity.healthplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;
import java.util.Locale;

/**
 * Activity to show the Member's health plan information; the health plan information on this
 * Activity is read-only. If the user taps the 'Edit' button, they are taken to
 * {@link UpdateHealthPlanActivity}.
 */
public class MyHealthPlanActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Controls the presence of the home button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout has to be in place before the commit runs, and before restored fragments
        // return, because the content fragment is added into R.id.my_health_plan_content from
        // this layout.
        setContentView(R.layout.my_health_plan);

        // If state is being restored, there's no need to redo the fragments; they will be recreated
        // for us.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Add the 'updates' fragment for this activity.
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            // Headless fragment: it is added by tag with no container, so it has no place in the
            // layout.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            final MyHealthPlanFragment fragment = MyHealthPlanFragment.newInstance();
            // The visible content goes into the container from the layout set above. Only the
            // fresh-start path adds it, so a restore does not add a second copy.
            ft.add(R.id.my_health_plan_content, fragment);

            // Tell the system to perform all the transactions since the last commit point.
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar's home/up item acts like the back key, so the user returns to the screen
        // that opened this one. The item is still passed to super, whose return value is used.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment that renders the health plan. It is also the fragment that starts
     * UpdateHealthPlanActivity, so it receives the result in its own onActivityResult.
     */
    public static class MyHealthPlanFragment extends Fragment {

    	/**
    	 * Extra key for the updated Subscription. It matches the key UpdateHealthPlanActivity uses
    	 * when it returns RESULT_OK.
    	 */
    	protected static final String SUBSCRIPTION = "subscription";
    	/**
    	 * One request code serves both the Add and Edit buttons, since both open the same update
    	 * screen.
    	 */
    	protected static final int UPDATE_HEALTH_PLAN_REQUEST = 1;
        /**
         * Root view from onCreateView. setupHealthPlanFields looks up every child view through it,
         * so it must be set before that method runs.
         */
        private View healthPlanView;
        private InstallationConfiguration installationConfig;
        private Member member;
        /**
         * Subscription being displayed. It starts as the member's stored subscription and is
         * replaced by the one returned from the update screen.
         */
        private Subscription subscription;
        
        public static MyHealthPlanFragment newInstance() {
            return new MyHealthPlanFragment();
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        	// Only a successful update from this fragment's request redraws the screen. A
        	// cancelled or unchanged update leaves the current display as it is.
        	if (resultCode == Activity.RESULT_OK) {
        		if (requestCode == UPDATE_HEALTH_PLAN_REQUEST) {
        			LogUtil.d(LOG_TAG, "on activity result called");
        			// Only this fragment's field is replaced here; the member object read in
        			// onCreate is not touched by this line.
        			subscription = data.getParcelableExtra(SUBSCRIPTION);
        			setupHealthPlanFields();
        		}
        	}
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // Expects MemberAppData to already hold the member info; a null member fails at the
            // getSubscription call below.
            MemberAppData memAppData = MemberAppData.getInstance();
            installationConfig = memAppData.getInstallationConfiguration();

            // Setup the member data
            member = memAppData.getMemberInfo();

            subscription = member.getSubscription();
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(final LayoutInflater inflater,
                final ViewGroup container, final Bundle savedInstanceState) {
            // If the ViewGroup container passed in is null, this fragment's parents probably don't
            // yet exist as views. Return null.
            if (container == null) {
                return null;
            } else {
                healthPlanView = inflater.inflate(
                        R.layout.my_health_plan_fragment, container, false);
                // The fields are filled immediately after inflation, because setupHealthPlanFields
                // reads healthPlanView.
                setupHealthPlanFields();
                return healthPlanView;
            }
        }

        /**
         * Runs on each onCreateView and again on the same view after a successful update. For that
         * reason most rows have their visibility set in both directions rather than relying on the
         * layout's defaults.
         */
        private void setupHealthPlanFields() {
            final View myHealthPlanNotFoundLayout = healthPlanView.findViewById(R.id.my_health_plan_not_found);
            final View myHealthPlanFoundLayout = healthPlanView.findViewById(R.id.my_health_plan_found);
            final View myHealthPlanSuffixForm = healthPlanView.findViewById(R.id.my_health_plan_suffix_section);
            final View myHealthPlanSubscriberForm = healthPlanView.findViewById(R.id.my_health_plan_subscriber_section);

            final View subscriberNameSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriber_name_separator);
            final View subscriberIdSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriberId_separator);
            final View subscriberSuffixSeparator = healthPlanView.findViewById(R.id.my_health_plan_suffix_separator);
            final View subscriberDobSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriber_dob_separator);

            final TextView healthPlanTxt = (TextView) healthPlanView.findViewById(R.id.my_healthPlan_text);
            final TextView subscriberIdTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriberId_text);

            final TextView subscriberSuffixTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_suffix_text);
            final TextView subscriberNameTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_name_text);
            final TextView subscriberNameLabel = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_name_label);

            final TextView subscriberDobTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_dob_text);
            final TextView subscriberDobLabel = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_dob_label);
            final TextView subscriberRelationshipLabel = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_relationship_label);
            final TextView subscriberRelationshipTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_relationship_text);

            final Button addBtn = (Button) healthPlanView.findViewById(R.id.my_health_plan_add_btn);
            final Button editBtn = (Button) healthPlanView.findViewById(R.id.my_health_plan_edit_btn);
            
			// A subscription without a health plan counts the same as having no subscription: the
			// not-found layout is shown and Edit is hidden.
			if (subscription == null || subscription.getHealthPlan() == null) {
				myHealthPlanNotFoundLayout.setVisibility(View.VISIBLE);
				myHealthPlanFoundLayout.setVisibility(View.GONE);
				editBtn.setVisibility(View.GONE);
				// Members for whom isHP() is true get no Add button. For the others, Add opens the
				// update screen.
				if (member.isHP()) {
				addBtn.setVisibility(View.GONE);
				}
				else {
					addBtn.setVisibility(View.VISIBLE);
					addBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							final Intent intent = new Intent(getActivity(),
									UpdateHealthPlanActivity.class);
							startActivityForResult(intent, UPDATE_HEALTH_PLAN_REQUEST);
						}
					});
				}
			}

			else {
				// Found branch: the plan details are shown and Add is hidden. Edit depends on the
				// plan and member flags below.
				myHealthPlanNotFoundLayout.setVisibility(View.GONE);
				myHealthPlanFoundLayout.setVisibility(View.VISIBLE);
				addBtn.setVisibility(View.GONE);

				//hide edit button if feedControlled or HP, show it otherwise
				if (!subscription.getHealthPlan().isFeedControlled() && !member.isHP()) {
					editBtn.setVisibility(View.VISIBLE);
				}
				else {
					editBtn.setVisibility(View.GONE);
				}
				
                // Update layout with health plan, subscriber id and suffix details.
                final HealthPlan healthPlan = subscription.getHealthPlan();
                // The displayed name comes from the installation configuration's copy of the plan,
                // looked up by persistent id. The code assumes the configuration contains that id.
                final HealthPlan storedHealthPlan = installationConfig.getHealthPlanById(healthPlan.getId().getPersistentId());
                healthPlanTxt.setText(storedHealthPlan.getName());
                subscriberIdTxt.setText(subscription.getSubscriberId());
                // A non-empty suffix shows the suffix section and its separator. An empty suffix
                // hides both.
                if (!TextUtils.isEmpty(subscription.getSuffix())) {
                    myHealthPlanSuffixForm.setVisibility(View.VISIBLE);
                    subscriberIdSeparator.setVisibility(View.VISIBLE);
                    subscriberSuffixTxt.setText(subscription.getSuffix());
                } else if (!storedHealthPlan.getUsesSuffix() || TextUtils.isEmpty(subscription.getSuffix())) {
                	//if subscription has no suffix, hide the Suffix Section
                    myHealthPlanSuffixForm.setVisibility(View.GONE);
                    subscriberIdSeparator.setVisibility(View.GONE);
                }             
				
				//populate Subscriber Info section
				if (subscription.isPrimarySubscriber() == null
						|| subscription.isPrimarySubscriber()) { // case of primary sub: hide subscriber form
					myHealthPlanSubscriberForm.setVisibility(View.GONE);
					subscriberSuffixSeparator.setVisibility(View.GONE);
				}

				else {// case of dependent sub: display subscriber form
					myHealthPlanSubscriberForm.setVisibility(View.VISIBLE);

					// Chooses a separator above the subscriber rows for a dependent. For example,
					// suffix "01" with first name "Ann" shows the suffix separator. An empty
					// suffix with "Ann" shows the subscriber ID separator instead, because the
					// suffix row is hidden.
					if (!TextUtils.isEmpty(subscription.getSuffix())
							&& (!TextUtils.isEmpty(subscription
									.getSubscriberFirstName())
									|| !TextUtils.isEmpty(subscription
											.getSubscriberLastName()))) {
						subscriberSuffixSeparator.setVisibility(View.VISIBLE);
					}

					else if (TextUtils.isEmpty(subscription.getSuffix())
							&& (!TextUtils.isEmpty(subscription
									.getSubscriberFirstName())
									|| !TextUtils.isEmpty(subscription
											.getSubscriberLastName()))) {
						subscriberIdSeparator.setVisibility(View.VISIBLE);
					}

					
					// test if subscriber last name and first name are missing
					if (!TextUtils.isEmpty(subscription
							.getSubscriberFirstName())
							&& !TextUtils.isEmpty(subscription
									.getSubscriberLastName())) {
						subscriberNameTxt.setText(subscription
								.getSubscriberFirstName()
								+ " "
								+ subscription.getSubscriberLastName());
						subscriberNameTxt.setVisibility(View.VISIBLE);
						subscriberNameLabel.setVisibility(View.VISIBLE);
						subscriberNameSeparator.setVisibility(View.VISIBLE);
					} else {
						subscriberNameTxt.setVisibility(View.GONE);
						subscriberNameLabel.setVisibility(View.GONE);
						subscriberNameSeparator.setVisibility(View.GONE);
					}

					// test if subscriber DOB missing
					if (TextUtils.isEmpty(subscription
							.getSubscriberDateOfBirth())) {
						subscriberDobTxt.setVisibility(View.GONE);
						subscriberDobLabel.setVisibility(View.GONE);
					} else {
						// The stored date is parsed as an ISO string, then formatted with the
						// device's locale date format from the activity context.
						Date subscriberFormattedDate = Utils
								.convertISODateString(subscription
										.getSubscriberDateOfBirth());
						String subscriberDateISO = DateFormat
								.getDateFormat(getActivity()).format(
										subscriberFormattedDate);
						subscriberDobTxt.setText(subscriberDateISO);
						subscriberDobTxt.setVisibility(View.VISIBLE);
						subscriberDobLabel.setVisibility(View.VISIBLE);
					}

					// test if subscriber relationship is missing
					if (installationConfig
							.isValidRelationshipCode(subscription
									.getSubscriberRelationship())) {
						subscriberDobSeparator.setVisibility(View.VISIBLE);
						subscriberRelationshipLabel.setVisibility(View.VISIBLE);
						subscriberRelationshipTxt.setVisibility(View.VISIBLE);
						subscriberRelationshipTxt
								.setText(getRelationship(subscription));
					} else {
						subscriberDobSeparator.setVisibility(View.GONE);
						subscriberRelationshipLabel.setVisibility(View.GONE);
						subscriberRelationshipTxt.setVisibility(View.GONE);
					}

				}
				

                // The listener is attached even when Edit is hidden for feed-controlled plans or
                // members for whom isHP() is true, but a hidden button cannot be tapped.
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                    	final Intent intent = new Intent(getActivity(),
                                UpdateHealthPlanActivity.class);
                        startActivityForResult(intent, UPDATE_HEALTH_PLAN_REQUEST);
                    }
                });
            }

        }
        
        /**
         * Maps the subscription's relationship code to a localized label. It finds the configured
         * relationship whose warehouse value equals the code, then loads a string resource named
         * with a prefix plus the lowercased display name. For example, a display name of "Spouse"
         * gives the prefix followed by "spouse".
         */
        private String getRelationship(
    			final Subscription sub) {
    		final MemberAppData memAppData = MemberAppData.getInstance();
    		final InstallationConfiguration installationConfig = memAppData
    				.getInstallationConfiguration();
    		final String RELATIONSHIP_TO_SUBSCRIBER_PREFIX = getResources().getString(
    				R.string.relationship_to_subscriber_prefix);

    		String relationshipString = null;

    		for (final Relationship rel : installationConfig
    				.getPrimarySubRelationships()) {
    			// The name is lowercased in the default locale so that it matches resource naming,
    			// where the names are lowercase.
    			final String databaseRelationshipName = rel.getDisplayName().toLowerCase(
    					Locale.getDefault());
    			final int databaseRelationshipId = rel.getWarehouseValue();

    			// Located the correct string resource, determine its local value.
    			if (databaseRelationshipId == sub.getSubscriberRelationship()) {
    				final String relatStringId = RELATIONSHIP_TO_SUBSCRIBER_PREFIX
    						+ databaseRelationshipName;
    				// The resource id is looked up by name at runtime in the app's own package, so
    				// each configured relationship needs a matching string resource.
    				final int id = getResources().getIdentifier(relatStringId, "string",
    						getActivity().getPackageName());
    				// getIdentifier returns 0 when no such resource exists. In that case the miss
    				// is logged and the loop keeps checking other relationships with the same
    				// value.
    				if (id != 0x0) {
    					relationshipString = getResources().getString(id);
    					break;
    				} else {
    					LogUtil.e(LOG_TAG,
    							"could not find string for relationship name="
    									+ databaseRelationshipName);
    				}
    			}
    		}
    		// Returns null when no relationship matches or none has a resource. The text view then
    		// receives null.
    		return relationshipString;
    	}
    }
}

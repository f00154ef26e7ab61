/*
 * Shows four information pages (premium benefits, recommendations, technology, about) in a
 * swipeable ViewPager, opening on the page index passed in KEY_INFO_INDEX. It extends
 * FragmentActivity rather than BaseActivity, so it creates its own VUSettings only to apply the
 * theme and does not bind to the service or load the shared fonts. MyPageAdapter maps each
 * position to a fragment and a title, and the static fragment classes inflate their layouts. The
 * premium page opens an upgrade address, and the about page fills in version and build numbers.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

public class InfoActivity extends FragmentActivity {
    public static final String KEY_INFO_INDEX = "KEY_INFO_INDEX";
    private MyPageAdapter pageAdapter;

    protected VUSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        settings = new VUSettings(this);
        setTheme(settings.currentTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        pageAdapter = new MyPageAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.div_pager);
        pager.setAdapter(pageAdapter);
        // Defaults to the first page; ViewPager clamps an out-of-range index to the valid page
        // range.
        pager.setCurrentItem(getIntent().getIntExtra(KEY_INFO_INDEX, 0), true);

        Util.coloreView(this, findViewById(R.id.btn_close), false);
    }

    public void close(View view) {
        finish();
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager and calls
     * getItem only for positions that have none yet.
     */
    private class MyPageAdapter extends FragmentPagerAdapter {

        public MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret;
            // Positions must stay in step with getPageTitle and getCount; any index outside 0 to 2
            // falls to the about page.
            switch (position) {
                case 0:
                    ret = new PremiumFragment();
                    break;

                case 1:
                    ret = new RecommendationsFragment();
                    break;

                case 2:
                    ret = new TechnologyFragment();
                    break;

                case 3:
                default:
                    ret = new AboutFragment();
                    break;
            }

            return ret;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String ret;
            switch (position) {
                case 0:
                    ret = getResources().getString(R.string.txt_premium_benefits_title);
                    break;

                case 1:
                    ret = getResources().getString(R.string.txt_recommendations_title);
                    break;

                case 2:
                    ret = getResources().getString(R.string.txt_technology_title);
                    break;

                case 3:
                default:
                    ret = getResources().getString(R.string.txt_about_title);
                    break;
            }

            return ret;
        }

        @Override
        public int getCount() {
            // Must equal the number of pages mapped in getItem and getPageTitle.
            return 4;
        }
    }

    /**
     * The fragments are public static so the framework can recreate them through their no-argument
     * constructor after a configuration change or process restart.
     */
    public static class PremiumFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = inflater.inflate(R.layout.fragment_premium_benefits, container, false);
            Button button = (Button) ret.findViewById(R.id.btn_promote_to_premium);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The target address comes from a string resource and is opened by whatever
                    // app handles ACTION_VIEW for it.
                    intent.setData(Uri.parse(PremiumFragment.this.getString(R.string.txt_premium_upgrade_url)));
                    startActivity(intent);
                }
            });
            return ret;
        }
    }

    public static class RecommendationsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_recommendations, container, false);
        }
    }

    public static class TechnologyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_technology, container, false);
        }
    }

    public static class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = inflater.inflate(R.layout.fragment_about, container, false);

            TextView versionText = (TextView) ret.findViewById(R.id.txt_product_version);
            // Null checks let a layout variant leave out the version or build views.
            if (versionText != null) {
                // The visible version joins a label with the version string resource, while the
                // build line below uses the installed versionCode, so the two can differ.
                String versionMsg = new StringBuilder(getResources().getString(R.string.txt_product_version_message)).append(getResources().getString(R.string.version)).toString();
                versionText.setText(versionMsg);
            }

            TextView buildText = (TextView) ret.findViewById(R.id.txt_product_build);
            if (buildText != null) {
                try {
                    String compilacion = new StringBuilder(getResources().getString(R.string.txt_product_build_message)).append(getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0).versionCode).toString();
                    buildText.setText(compilacion);
                } catch (Exception e) {
                    buildText.setVisibility(View.GONE);
                }

            }

            return ret;
        }
    }
}

/*
 * Application object that sets up process-wide state once at startup. onCreate publishes the
 * instance to a static singleton, reads the app's version, measures the display into public
 * fields, then initialises the third-party SDKs in a fixed order. BaseActivity keeps a reference
 * to this object as mApplication. The Kakao adapter reads the singleton back through
 * getGlobalApplicationContext, which throws until onCreate has set it. The size fields mix two
 * sources: mDisplayWidth and mDisplayHeight prefer the full physical size, while mWidthPixel and
 * mHeightPixel describe the usable area.
 */
package kr.co.drareno.cokehandsup.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.igaworks.IgawCommon;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.tnkfactory.ad.TnkSession;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.common.Utils;

/**
 * 애플리케이션 클래스
 */
public class CokeHandsUp extends MultiDexApplication {

    /**
     * volatile, so a thread other than the main one sees the instance once onCreate publishes it.
     */
    private static volatile CokeHandsUp instance = null;

    public boolean mIsRunning = false;

    public int mDisplayWidth;
    public int mDisplayHeight;
    public float mDensity;
    public int mDensityDpi;
    public int mHeightPixel;
    public int mWidthPixel;
    public float mXdpi;
    public float mYdpi;
    public float mCropX;

    public int mAppVerCode;
    public String mAppVerName;


    /**
     * 현재 Application 인스턴스 리턴
     * @return 현재 애플리케이션 인스턴스 리턴
     */
    public static CokeHandsUp getGlobalApplicationContext() {
        // Valid only between onCreate and onTerminate; a call outside that window throws.
        if(instance == null)
            throw new IllegalStateException("this application does not inherit GlobalApplication");
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before KakaoSDK.init because the adapter's application config calls
        // getGlobalApplicationContext.
        instance = this;

        loadVersionInfo();

        // 디스플레이 정보
        initDisplayMetrics();

        // Kakao +++
        KakaoSDK.init(new KakaoSdkAdapter());
        // Kakao ---

        // Facebook +++
        FacebookSdk.sdkInitialize(getApplicationContext()); // 페이스북 SDK 초기화
        // Facebook ---

        // Twitter +++
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getString(R.string.tw_app_key), getString(R.string.tw_app_secret_key));
        // The Twitter key and secret come from string resources and are registered with Fabric
        // together with the tweet composer kit.
        Fabric.with(this, new TwitterCore(authConfig), new TweetComposer());
        // Twitter ---

        // TNK +++
        TnkSession.applicationStarted(this); //Tnk 애플리케이션 실행 체크
        // TNK ---

        // IGA +++
        IgawCommon.autoSessionTracking(this);
        // IGA ---
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cleared so that later calls to getGlobalApplicationContext throw instead of returning
        // this instance.
        instance = null;
    }

    /**
     * Gives the Kakao SDK a fixed session configuration (all Kakao login types, individual
     * approval, form data saved, no webview timer, secure mode off) and this application as its
     * context.
     */
    private class KakaoSdkAdapter extends KakaoAdapter {
        @Override
        public ISessionConfig getSessionConfig() {
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override
                public Context getApplicationContext() {
                    // Resolved through the singleton rather than an outer field, so it depends on
                    // instance already being set.
                    return CokeHandsUp.getGlobalApplicationContext();
                }
            };
        }
    }

    /**
     * PackageInfo 를 통해 버전 정보를 가져오는 메서드
     */
    private void loadVersionInfo() {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request only the basic package fields, which include versionCode and
            // versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mAppVerCode = packageInfo.versionCode;
        mAppVerName = packageInfo.versionName;

        return;
    }

    /**
     * 앱별 디스플레이 정보
     */
    private void initDisplayMetrics() {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point point = new Point();
        // getSize gives the area available to the app, which can exclude system decorations such
        // as a navigation bar.
        display.getSize(point);
        mDisplayWidth = point.x;
        mDisplayHeight = point.y;

        Point realPoint = new Point();
        try {
            // getRealSize is looked up by reflection; when found, the full physical size replaces
            // the getSize values, and when it is missing or fails, the getSize values stay.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realPoint);
            mDisplayWidth = realPoint.x;
            mDisplayHeight = realPoint.y;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // These metrics describe the same usable area as getSize, so mWidthPixel and mHeightPixel
        // can be smaller than mDisplayWidth and mDisplayHeight.
        display.getMetrics(metrics);
        mDensity = metrics.density;
        mDensityDpi = metrics.densityDpi;
        mHeightPixel = metrics.heightPixels;
        mWidthPixel = metrics.widthPixels;
        mXdpi = metrics.xdpi;
        mYdpi = metrics.ydpi;
        // Computed in int arithmetic before widening to float: for 1080 x 1920, 1080 * 424 =
        // 457920, and dividing by 1920 gives 238, with the .5 dropped.
        mCropX = mDisplayWidth * 424 / mDisplayHeight;

        Utils.Log("CokeHandsUp, DisplayWidth:" + mDisplayWidth + ", displayHeight:" + mDisplayHeight);
        Utils.Log("CokeHandsUp, pixelWidth:" + mWidthPixel + ", pixelHeight:" + mHeightPixel);
        Utils.Log("CokeHandsUp, mXdpi:" + mXdpi + ", mYdpi:" + mYdpi + ", mCropX:" + mCropX + ", mDensity:" + mDensity);

        // Reuses the same object for logging only; the fields above were already copied, so they
        // keep the usable-area values.
        display.getRealMetrics(metrics);
        Utils.Log("CokeHandsUp, real pixelWidth:" + metrics.widthPixels + ", pixelHeight:" + metrics.heightPixels);
        Utils.Log("CokeHandsUp, real mXdpi:" + metrics.xdpi + ", mYdpi:" + metrics.ydpi);
    }
}

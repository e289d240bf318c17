/*
 * Decides at startup whether the user has already accepted the privacy terms, and either hands off
 * to AdActivity or shows a modal dialog built entirely in code. Acceptance is a single boolean in
 * private SharedPreferences. onCreate reads it, and only the agree button writes it, after which
 * control takes the same launchAdActivity path as a returning user. Rejecting just finishes the
 * activity without saving anything, so the dialog appears again on the next launch. The dialog is
 * kept in a field so onDestroy can dismiss it however the activity ends, and small helpers convert
 * dp to pixels and build the rounded and gradient backgrounds.
 */
package com.xj.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LaunchActivity extends Activity {
    /**
     * Preference file and key for the acceptance flag. This class sets the flag to true and never
     * clears it, so once agreed the dialog is skipped on every later launch.
     */
    private static final String PREF_NAME = "privacy_pref";
    private static final String KEY_AGREED = "privacy_agreed";
    // The privacy dialog once shown; dismissed in onDestroy so that its window does not leak.
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title request must reach the window before any content is attached, which is why
        // it runs ahead of super.onCreate; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The false default means a fresh install, or one whose app data was cleared, always takes
        // the dialog branch.
        boolean agreed = prefs.getBoolean(KEY_AGREED, false);

        if (agreed) {
            launchAdActivity();
        } else {
            showPrivacyDialog();
        }
    }

    /**
     * Builds the whole dialog tree in code: title, divider, a fixed-height scrolling HTML body, a
     * second divider and a two-button row. It then shows the dialog and sizes its window to the
     * screen.
     */
    private void showPrivacyDialog() {
        String html = "<html><body>" +
            "<p>亲爱的用户，感谢您体验本游戏。为了给您提供更优质的游戏体验，我们将会使用您的个人信息，并按法律法规要求，采取严格的安全保护措施，保护您的个人隐私。在此，我们郑重提醒您：</p>" +
            "<p>1. 请您在使用游戏前，务必仔细阅读、充分理解 <a href='http://studio.example/yhxy.html'><font color='#4A6EFF'><u>《用户协议》</u></font></a> 和 <a href='http://studio.example/yszc.html'><font color='#4A6EFF'><u>《隐私政策》</u></font></a>，当您点击同意并进入时，即表示您已理解并同意该条款内容，该条款将对您产生法律约束力。如您不同意，将无法进入游戏。</p>" +
            "<p>2. 游戏内排行榜功能收集个人信息类型：存档名称、升级时间、存档创建时间、活跃时间、存档等级，并将与其他玩家分享。</p>" +
            "<p>3. 本游戏内嵌了第三方SDK，用于提供和优化我们的服务。这些第三方SDK在配合我们向您提供更全面的服务时，可能会收集您的个人信息。具体见第三方SDK信息清单或《隐私政策》附件。</p>" +
            "<p>4. 我们尊重您的选择权，您可随时访问、更正、删除您的个人信息或获取您的个人信息副本，我们也在隐私政策中为您提供注销账户和更正信息渠道。</p>" +
            "<hr color='#dddddd'/>" +
            "<h3><font color='#333333'><b>第三方SDK信息清单</b></font></h3>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>穿山甲SDK（gromoreSDK）</b></font><br/>" +
            "北京巨量引擎网络技术有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• 设备品牌、型号、操作系统版本<br/>" +
            "&nbsp;&nbsp;• 设备标识符（IMEI、AndroidID、OAID、IMSI、ICCID、GAID、MEID、IDFV、IDFA）<br/>" +
            "&nbsp;&nbsp;• 应用名、包名、版本号；运营商信息、时区、地理位置<br/>" +
            "&nbsp;&nbsp;• MAC地址、IP地址、WLAN接入点（SSID、BSSID）、蓝牙、基站<br/>" +
            "&nbsp;&nbsp;• 软件版本号、网络接入方式/类型/状态/质量数据<br/>" +
            "&nbsp;&nbsp;• 操作/使用/服务日志<br/>" +
            "<b>用途：</b>分配广告流量，统计内置广告曝光、点击及转化行为。<br/>" +
            "<b>政策：</b><a href='https://www.csjplatform.com/terms/gromoresdk-privacy'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>优量汇SDK（腾讯广点通）</b></font><br/>" +
            "深圳市腾讯计算机系统有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• IMEI、IMSI、MEID、OAID、Android ID、IDFA、IDFV、MAC地址<br/>" +
            "&nbsp;&nbsp;• 网络状态信息；粗略位置（基站信息、WIFI SSID）<br/>" +
            "&nbsp;&nbsp;• 应用列表；广告数据（曝光、点击）；IP地址；传感器信息<br/>" +
            "<b>用途：</b>广告投放、归因、监测、反作弊；减少App崩溃，确保服务器正常运行，提升可扩展性和性能。<br/>" +
            "<b>政策：</b><a href='https://e.qq.com/dev/help_detail.html?cid=2005&pid=5983'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>百度联盟广告SDK</b></font><br/>" +
            "北京百度网讯科技有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• 设备品牌、型号、软件系统版本、分辨率、网络信号强度<br/>" +
            "&nbsp;&nbsp;• 磁盘总空间、系统内存空间、屏幕宽高、像素密度<br/>" +
            "&nbsp;&nbsp;• 设备厂商、型号、手机运营商、SIM卡信息<br/>" +
            "&nbsp;&nbsp;• 手机重启/更新时间/创建时间<br/>" +
            "&nbsp;&nbsp;• IDFA（iOS）、OAID、IMEI（Android）<br/>" +
            "&nbsp;&nbsp;• 传感器信息（摇一摇交互）；网络状态<br/>" +
            "&nbsp;&nbsp;• 应用包名、签名、前后台状态、运行进程信息<br/>" +
            "&nbsp;&nbsp;• 位置；操作/点击/展示/转化交互数据<br/>" +
            "&nbsp;&nbsp;• 崩溃数据；性能数据<br/>" +
            "<b>用途：</b>广告投放与效果分析。<br/>" +
            "<b>政策：</b><a href='https://union.baidu.com/bqt/#/legal/policies'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>快手联盟SDK</b></font><br/>" +
            "北京快手广告有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• 设备品牌、型号、软件系统版本、分辨率、网络信号强度<br/>" +
            "&nbsp;&nbsp;• 磁盘总空间、系统内存空间、屏幕宽高、像素密度<br/>" +
            "&nbsp;&nbsp;• 设备厂商、型号、手机运营商、SIM卡信息<br/>" +
            "&nbsp;&nbsp;• 手机重启/更新时间/创建时间<br/>" +
            "&nbsp;&nbsp;• IP、MAC地址、应用安装列表、Android ID、IDFA（iOS）、OAID、IMEI（Android）<br/>" +
            "&nbsp;&nbsp;• 传感器信息；网络状态<br/>" +
            "&nbsp;&nbsp;• 应用包名、签名、前后台状态、运行进程信息<br/>" +
            "&nbsp;&nbsp;• 位置；操作/点击/展示/转化交互数据<br/>" +
            "&nbsp;&nbsp;• 崩溃数据；性能数据<br/>" +
            "<b>用途：</b>广告投放与效果分析。<br/>" +
            "<b>政策：</b><a href='https://u.kuaishou.com/home/help/detail/1337/1400/1406'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>TalkingData SDK</b></font><br/>" +
            "北京腾云天下科技有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• Android ID、BSSID、MEID、OAID、MAC地址<br/>" +
            "&nbsp;&nbsp;• 设备品牌/型号/软件版本、应用列表<br/>" +
            "&nbsp;&nbsp;• 网络连接（wifi和基站）；地理位置<br/>" +
            "&nbsp;&nbsp;• 宿主应用包名、版本号<br/>" +
            "<b>用途：</b>应用统计分析、作弊防护、推送营销、游戏运营分析、移动广告监测。<br/>" +
            "<b>政策：</b><a href='https://www.talkingdata.com/safety.jsp'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>TapTap SDK</b></font><br/>" +
            "易玩（上海）网络科技有限公司<br/>" +
            "<b>收集信息：</b><br/>" +
            "&nbsp;&nbsp;• Android ID、IMSI、网络设备制造商、系统版本<br/>" +
            "&nbsp;&nbsp;• 设备型号、设备CPU信息、设备内存信息<br/>" +
            "&nbsp;&nbsp;• 网络类型、网络权限、网络状态权限<br/>" +
            "&nbsp;&nbsp;• 读写存储权限<br/>" +
            "<b>用途：</b>快速实名认证；功能问题定位；云存档数据访问与网络连接检查；确保设备系统兼容性。<br/>" +
            "<b>政策：</b><a href='https://developer.taptap.com/docs/sdk/start/agreement'>查看详情</a></p>" +
            "<hr color='#eeeeee'/>" +
            "<p><font color='#1a73e8'><b>Unity3D框架</b></font><br/>" +
            "Unity Technologies<br/>" +
            "<b>收集信息：</b>Android ID、设备传感器信息。<br/>" +
            "<b>用途：</b>游戏框架支持（引擎内置，无单独隐私政策）。</p>" +
            "</body></html>";

        // Parsing turns the anchor tags into clickable link spans and the font tags into colour
        // spans, which the content TextView renders directly.
        Spanned htmlContent = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

        // 创建根布局
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted per device, so the margins look the same on any
        // density.
        rootLayout.setPadding(dp2px(28), dp2px(24), dp2px(28), dp2px(20));
        rootLayout.setBackground(getRoundedBackground());

        // 标题
        TextView titleView = new TextView(this);
        titleView.setText("隐私政策");
        titleView.setTextSize(22);
        titleView.setTextColor(Color.parseColor("#1A237E"));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, dp2px(8));
        rootLayout.addView(titleView);

        // 分割线
        View divider1 = new View(this);
        LinearLayout.LayoutParams dividerParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1));
        dividerParams1.topMargin = dp2px(8);
        dividerParams1.bottomMargin = dp2px(16);
        divider1.setLayoutParams(dividerParams1);
        divider1.setBackgroundColor(Color.parseColor("#78909C"));
        rootLayout.addView(divider1);

        // 内容区（可滚动）
        ScrollView scrollView = new ScrollView(this);
        // The fixed 400dp height caps the long body text so it scrolls inside the dialog, while
        // the dividers and buttons below stay on screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(400));
        scrollView.setLayoutParams(scrollParams);
        scrollView.setPadding(0, 0, 0, 0);

        TextView contentView = new TextView(this);
        contentView.setText(htmlContent);
        contentView.setTextSize(14);
        contentView.setTextColor(Color.parseColor("#444444"));
        contentView.setLinkTextColor(Color.parseColor("#4A6EFF"));
        // Without this movement method the link spans would render in colour but taps on them
        // would do nothing.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // Adds 4dp of extra space between lines; the 1.0 multiplier leaves the font's own line
        // height unchanged.
        contentView.setLineSpacing(dp2px(4), 1.0f);
        scrollView.addView(contentView);
        rootLayout.addView(scrollView);

        // 分割线
        View divider2 = new View(this);
        LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1));
        dividerParams2.topMargin = dp2px(16);
        dividerParams2.bottomMargin = dp2px(16);
        divider2.setLayoutParams(dividerParams2);
        divider2.setBackgroundColor(Color.parseColor("#78909C"));
        rootLayout.addView(divider2);

        // 按钮栏
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);

        // 拒绝按钮
        Button rejectButton = new Button(this);
        rejectButton.setText("拒绝");
        rejectButton.setTextColor(Color.parseColor("#666666"));
        rejectButton.setTextSize(16);
        rejectButton.setTypeface(null, Typeface.BOLD);
        rejectButton.setBackground(getButtonBackground(
                Color.parseColor("#EEEEEE"), false
        ));
        // Zero width with weight 1 on both buttons splits the row evenly. The 12dp right margin
        // here and the 12dp left margin on the agree button leave a 24dp gap between them.
        LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(
                0, dp2px(48), 1.0f);
        rejectParams.rightMargin = dp2px(12);
        rejectButton.setLayoutParams(rejectParams);
        // Finishing without writing the flag keeps the user unaccepted, and onDestroy then
        // dismisses the dialog.
        rejectButton.setOnClickListener(v -> finish());

        // 同意按钮
        Button agreeButton = new Button(this);
        agreeButton.setText("同意");
        agreeButton.setTextColor(Color.WHITE);
        agreeButton.setTextSize(16);
        agreeButton.setTypeface(null, Typeface.BOLD);
        agreeButton.setBackground(getButtonBackground(
                Color.parseColor("#4A6EFF"), true
        ));
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                0, dp2px(48), 1.0f);
        agreeParams.leftMargin = dp2px(12);
        agreeButton.setLayoutParams(agreeParams);
        agreeButton.setOnClickListener(v -> {
            // The flag is stored before navigating, so a later onCreate reads true and goes
            // straight to launchAdActivity. apply() updates the in-memory preferences at once and
            // writes to disk in the background.
            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_AGREED, true).apply();
            launchAdActivity();
        });

        buttonLayout.addView(rejectButton);
        buttonLayout.addView(agreeButton);
        rootLayout.addView(buttonLayout);

        // 创建并显示对话框
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(rootLayout);
        // With cancel disabled, the back key and taps outside do not close the dialog, so the two
        // buttons are the only way out.
        dialog.setCancelable(false);
        dialog.show();
        // Kept so onDestroy can dismiss the dialog when either button finishes the activity.
        privacyDialog = dialog;

        // 设置对话框大小
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // On a screen 1080 px wide the dialog becomes 972 px wide. Its height wraps the content,
        // which the 400dp scroll area keeps bounded.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        // Null when the stored flag was already true, because showPrivacyDialog never ran.
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    private void launchAdActivity() {
        // A new AdActivity is started only while its static mActivity field is null. finish runs
        // in both cases, so this activity never stays behind it.
        if (AdActivity.mActivity == null) {
            startActivity(new Intent(this, AdActivity.class));
        }
        finish();
    }

    // 工具方法：dp转px
    private int dp2px(int dp) {
        // Scales by the display density and adds 0.5 before truncating, which rounds to nearest.
        // For example, 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    // 圆角背景
    private Drawable getRoundedBackground() {
        // Supplies the dialog card: a light fill with 20dp corners and a 1dp grey outline matching
        // the dividers.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#F8F9FA")); // 背景色
        drawable.setCornerRadius(dp2px(20)); // 圆角半径
        drawable.setStroke(dp2px(1), Color.parseColor("#78909C")); // 边框
        return drawable;
    }

    // 按钮背景
    private Drawable getButtonBackground(int color, boolean isPrimary) {
        // Each call returns a new drawable, so the two buttons never share background state. The
        // 24dp radius is half their 48dp height, which rounds the ends fully.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp2px(24)); // 按钮圆角

        // The primary button fades top to bottom from the given colour to a darker shade of it,
        // while the secondary one gets a flat fill with a 1dp grey border.
        if (isPrimary) {
            // 主色调按钮带渐变
            drawable.setColors(new int[]{
                    color,
                    adjustBrightness(color, -0.2f)
            });
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // A zero-width transparent stroke means the primary button is drawn without any
            // border.
            drawable.setStroke(0, Color.TRANSPARENT);
        } else {
            // 次要按钮
            drawable.setColor(color);
            drawable.setStroke(dp2px(1), Color.parseColor("#78909C"));
        }
        return drawable;
    }

    // 颜色亮度调整
    private int adjustBrightness(int color, float factor) {
        // Changes only the HSV value component, clamped to the range 0 to 1, so hue and saturation
        // stay the same. For #4A6EFF the value is 1.0, and a factor of -0.2 lowers it to 0.8,
        // scaling each channel by 0.8; the blue channel, for example, drops from 255 to 204.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1.0f, Math.max(0.0f, hsv[2] + factor));
        return Color.HSVToColor(hsv);
    }
}

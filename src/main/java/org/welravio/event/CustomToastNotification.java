/*
 * Shows a stacked, always-on-top Swing popup in the bottom-right screen corner whenever a UKey
 * insertion or removal event arrives. subscribeUKey registers a listener for the UKeyEventHandler
 * singleton's UKEY_STATE events, but only when the UKEY_TOAST switch is on, and that listener
 * decodes each event and calls showToast. showToast builds the window on the event dispatch
 * thread, adds it to the shared activeToasts list and restacks every window. A timer thread or the
 * close label later calls removeToast, which disposes the window and restacks the rest. Every
 * access to activeToasts is synchronized on the list itself.
 */
package org.welravio.event;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.welravio.base.config.UKeyConfig;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.skf.bean.KeyEventInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomToastNotification {
    /**
     * Windows currently on screen, oldest first; repositionToasts places index 0 lowest and each
     * later toast above it.
     */
    private static final ArrayList<JWindow> activeToasts = new ArrayList<>();
    /**
     * Vertical pixels left between neighbouring toasts when stacking.
     */
    private static final int TOAST_GAP = 10;
    private static final Logger log = LoggerFactory.getLogger(CustomToastNotification.class);
    private static final String DEFAULT_FONT_FAMILY = "SansSerif";

    public static void subscribeUKey() {
        // 判断弹窗通知开关是否开启
        UKeyConfig config = UKeyConfig.getInstance();
        // Read once at subscription: if the switch is off no listener is registered, so turning it
        // on later shows nothing until subscribeUKey runs again.
        boolean isUKeyToast = config.UKEY_TOAST;
        if (!isUKeyToast) {
            return;
        }
        // 订阅UKey状态事件
        UKeyEventHandler eventHandler = UKeyEventHandler.getInstance();
        eventHandler.subscribe(EventType.UKEY_STATE, new CusEventListener() {
            @Override
            public void doEvent(byte[] result) {
                // The event arrives as JSON bytes; the decoded device name becomes the toast
                // title.
                KeyEventInfo eventInfo = CusJsonUtil.parseObjectFromByte(result, KeyEventInfo.class);
                String deviceName = eventInfo.getDeviceName();
                int eventType = eventInfo.getEventType();
                // Type 1 is insertion and 2 is removal, matching the texts below; any other type
                // shows nothing.
                if (1 == eventType) {
                    // 插入
                    CustomToastNotification.showToast(deviceName, "检测到UKey -- 插入");
                } else if (2 == eventType) {
                    // 拔出
                    CustomToastNotification.showToast(deviceName, "检测到UKey -- 拔出");
                }
            }

            @Override
            public String getId() {
                return "CustomToastNotification";
            }
        });
        log.info("UKey默认通知已启动");
    }

    private static void showToast(String title, String message) {
        // Android 环境下不弹窗
        if (Platform.isAndroid()) {
            return;
        }
        // 判断 JVM 是否处于无头模式
        if (GraphicsEnvironment.isHeadless()) {
            // A JWindow cannot be created in a headless JVM (Swing throws HeadlessException), so
            // the event is only logged.
            log.info("[UKey通知/Headless模式] {} - {}", title, message);
            return;
        }
        // All window building and list updates run on the event dispatch thread, so the monitor
        // threads can call showToast directly.
        SwingUtilities.invokeLater(() -> {
            JWindow toast = new JWindow();
            toast.setAlwaysOnTop(true);

            // --- 整体主容器 ---
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBackground(new Color(31, 31, 31));
            // 加上极细的边框和内边距
            mainPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(58, 58, 58), 1),
                    BorderFactory.createEmptyBorder(12, 16, 14, 16)
            ));

            // === 顶部区：软件名称 + 极简叉号 ===
            JPanel topPanel = new JPanel(new BorderLayout());
            topPanel.setOpaque(false);

            // 左侧容器 (软件名)
            JPanel headerLeft = new JPanel();
            headerLeft.setLayout(new BoxLayout(headerLeft, BoxLayout.X_AXIS));
            headerLeft.setOpaque(false);

            JLabel appName = new JLabel("软件");
            appName.setFont(new Font(DEFAULT_FONT_FAMILY, Font.PLAIN, 14));
            appName.setForeground(new Color(204, 204, 204));

            headerLeft.add(appName);

            // 右侧：朴素的关闭按钮
            JLabel closeBtn = new JLabel("✕");
            closeBtn.setFont(new Font(DEFAULT_FONT_FAMILY, Font.BOLD, 12));
            closeBtn.setForeground(new Color(160, 160, 160));
            closeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            closeBtn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    removeToast(toast);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    closeBtn.setForeground(Color.WHITE);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    closeBtn.setForeground(new Color(160, 160, 160));
                }
            });

            topPanel.add(headerLeft, BorderLayout.WEST);
            topPanel.add(closeBtn, BorderLayout.EAST);

            // === 中部区：主标题 + 细节内容 ===
            JPanel centerPanel = new JPanel();
            // 使用 BoxLayout 纵向排列，确保组件左对齐且紧凑
            centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
            centerPanel.setOpaque(false);

            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(new Font(DEFAULT_FONT_FAMILY, Font.BOLD, 14));
            titleLabel.setForeground(Color.WHITE);
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

            // 细节区固定宽度，HTML 换行渲染
            JLabel msgLabel = new JLabel("<html><body style='width: 290px; color: #A0A0A0; font-family: sans-serif; font-size: 11px; line-height: 1.4;'>" + message + "</body></html>");
            msgLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

            // 面板搭建起来
            centerPanel.add(Box.createVerticalStrut(10)); // 增加组件内部顶部间距
            centerPanel.add(titleLabel);
            centerPanel.add(Box.createVerticalStrut(6));  // 标题和内容的微小间隙
            centerPanel.add(msgLabel);

            // 合并所有容器
            mainPanel.add(topPanel, BorderLayout.NORTH);
            mainPanel.add(centerPanel, BorderLayout.CENTER);

            toast.add(mainPanel);
            // pack works out the height needed for the wrapped text; only that height is kept
            // below.
            toast.pack();

            // 算一下最终尺寸，给个保底尺寸
            int width = 364;
            int minHeight = 110;
            // Example: a packed height of 92 gives max(102, 110) = 110, and 130 gives 140; the
            // width is always forced to 364.
            int finalHeight = Math.max(toast.getHeight() + 10, minHeight);
            toast.setSize(width, finalHeight);

            synchronized (activeToasts) {
                // Appended last, so after restacking the new toast sits at the top of the stack.
                activeToasts.add(toast);
            }
            repositionToasts();
            // Shown only after repositionToasts has set its location, so it does not first appear
            // at the screen origin.
            toast.setVisible(true);

            // 定时5秒自动消失
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // ignore
                }
                SwingUtilities.invokeLater(() -> removeToast(toast));
            }).start();
        });
    }

    private static void removeToast(JWindow toast) {
        synchronized (activeToasts) {
            // The contains check lets both the timer and a close click call this; only the first
            // call disposes and restacks.
            if (activeToasts.contains(toast)) {
                activeToasts.remove(toast);
                toast.dispose();
                // Called while holding the lock; repositionToasts takes the same monitor again,
                // which Java intrinsic locks allow.
                repositionToasts();
            }
        }
    }

    private static void repositionToasts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Uses the area usable for windows, so toasts stay clear of regions such as a taskbar.
        Rectangle screenBounds = ge.getMaximumWindowBounds();

        // 起始坐标：屏幕右边框内侧和下边框内侧偏移一点点 (12px) 以便贴边
        int currentY = screenBounds.y + screenBounds.height - 12;

        // currentY marks where the next toast's bottom edge goes, starting 12px above the usable
        // bottom and moving upward.
        synchronized (activeToasts) {
            for (JWindow t : activeToasts) {
                int toastWidth = t.getWidth();
                int toastHeight = t.getHeight();

                int x = screenBounds.x + screenBounds.width - toastWidth - 12;
                // Example: with a usable area at y 0 of height 1040, currentY starts at 1028, a
                // 110px toast gets y 918, and the next bottom edge becomes 908.
                int y = currentY - toastHeight;

                t.setLocation(x, y);
                currentY = y - TOAST_GAP;
            }
        }
    }

}

/*
 * Extends the default notification for parcel messages with a downloaded picture and action
 * buttons chosen by image type. The constructor fetches the customer logo and the main image
 * synchronously, scales the logo to a fixed height, and fits the main image into a 900×300 bitmap.
 * It then stamps the logo on a white rounded box at the bottom centre of that bitmap.
 * getNotificationBuilder uses a custom expanded view when an image exists and adds buttons whose
 * pending intents reach NotificationActionBroadcastReceiver.
 */
package com.seldero.yourdpd.notifications.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanlalix.yourdpd.R;
import com.seldero.yourdpd.notifications.DPDNotificationsService;
import com.seldero.yourdpd.notifications.NotificationActionTypeEnum;
import com.seldero.yourdpd.notifications.NotificationChannelEnum;
import com.seldero.yourdpd.notifications.NotificationConstants.ImageType;
import com.seldero.yourdpd.notifications.NotificationUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationParcelHandler extends NotificationDefaultHandler {

    private final static String TAG = NotificationParcelHandler.class.getName();
    /**
     * Pixel sizes of the canvas the main image is fitted into, and the height every logo is scaled
     * to.
     */
    private static float MAX_HEIGHT = 300f;
    private static float MAX_LOGO_HEIGHT = 54f;
    private static float MAX_WIDTH = 900f;
    protected Bitmap logoImage;
    protected Bitmap image;

    public NotificationParcelHandler(NotificationChannelEnum nce, DPDNotificationsService service, RemoteMessage message) {
        super(nce, service, message);
        // The logo must be loaded first because attachLogo reads the logoImage field; swapping
        // these two lines would draw no logo.
        logoImage = getLogoImageForMap(loadImage(NotificationUtils.getCustomerImageUrl(bundle)));
        image = attachLogo(normalize(loadImage(NotificationUtils.getImageUrl(bundle))));
    }

    /**
     * Scales to a height of 54 while keeping the aspect ratio, so a 200×100 logo becomes 108×54.
     */
    private Bitmap getLogoImageForMap(Bitmap image) {
        if (image == null) {
            return null;
        }
        float currentHeight = image.getHeight();
        float currentWidth = image.getWidth();

        final float heightRatio = MAX_LOGO_HEIGHT / currentHeight;
        int newWidth = (int) (heightRatio * currentWidth);
        int newHeight = (int) (heightRatio * currentHeight);


        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    /**
     * Takes the smaller of the two ratios so the whole image fits, then centres it on a new, fully
     * transparent 900×300 ARGB bitmap. For example, 600×400 gives ratios 0.75 and 1.5, is scaled
     * to 450×300 and is drawn at left 225, top 0.
     */
    private Bitmap normalize(Bitmap image) {
        if (image == null) {
            return null;
        }
        Bitmap target = Bitmap.createBitmap((int) MAX_WIDTH, (int) MAX_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        float currentHeight = image.getHeight();
        float currentWidth = image.getWidth();

        final float heightRatio = MAX_HEIGHT / currentHeight;
        final float widthRatio = MAX_WIDTH / currentWidth;
        final float ratio = Math.min(heightRatio, widthRatio);
        int newWidth = (int) (ratio * currentWidth);
        int newHeight = (int) (ratio * currentHeight);


        Bitmap bitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);

        final float left = (MAX_WIDTH - bitmap.getWidth()) / 2;
        final float top = (MAX_HEIGHT - bitmap.getHeight()) / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(left, top);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, paint);

        return target;
    }

    /**
     * Draws directly onto the bitmap passed in, which is the mutable one that normalize created.
     * The logo is centred horizontally with its bottom on the image edge. The white box reaches 40
     * px beyond the logo on each side, 10 px above it, and below the edge, where it is clipped.
     * For example, a 108×54 logo on 900×300 sits at left 396, top 246, inside a box from 356,236
     * to 544,340.
     */
    private Bitmap attachLogo(Bitmap image) {
        if (logoImage == null || image == null) {
            return image;
        }
        Canvas canvas = new Canvas(image);
        final float left = ((float) image.getWidth() - logoImage.getWidth()) / 2;
        final float top = image.getHeight() - logoImage.getHeight();

        float logoWidth = logoImage.getWidth();
        float logoHeight = logoImage.getHeight();
        float curve = 20f;
        float offset = 10f;
        float padding = 40f;

        RectF logoBox = new RectF(left - padding, top - offset, left + logoWidth + padding,  top + logoHeight + padding);
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        canvas.drawRoundRect(logoBox, curve, curve, whitePaint);
        Matrix matrix = new Matrix();
        matrix.postTranslate(left, top);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(logoImage, matrix, paint);

        return image;
    }

    /**
     * Returns null for a missing URL, an IOException or undecodable data, since decodeStream
     * returns null in that case; callers treat each of these as no image, and the connection is
     * closed in finally.
     */
    private Bitmap loadImage(String urlString) {
        if (urlString == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            Log.i(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The expanded layout shows the bundle's title and body together with the prepared image.
     */
    private RemoteViews getBigRemoteView() {
        RemoteViews customView = new RemoteViews(service.getPackageName(), R.layout.notification_big);
        customView.setTextViewText(R.id.notification_title, NotificationUtils.getTitle(bundle));
        customView.setTextViewText(R.id.notification_body, NotificationUtils.getBody(bundle));
        customView.setImageViewBitmap(R.id.notification_image, image);
        return customView;
    }

    /**
     * Buttons depend on image type: MAP gets SHOW, DDET and DRVR; U gets SHOW and DDET; S and S5
     * get DDET only; any other value, including the "" that getImageType returns when the field is
     * absent, gets HOME. Every button's extras carry its action name and removePush "true".
     */
    @Override
    protected NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = super.getNotificationBuilder();
        // Replaces the superclass's BigTextStyle only when an image loaded; otherwise the big-text
        // layout stays.
        if (image != null) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomBigContentView(getBigRemoteView());
        }

        String imageType = NotificationUtils.getImageType(bundle);
        if (imageType.equals(ImageType.MAP) || imageType.equals(ImageType.U)) {
            builder.addAction(NotificationActionTypeEnum.SHOW.getIcon(),
                    NotificationActionTypeEnum.SHOW.getLabel(),
                    getPendingIntent(getActionBundle(NotificationActionTypeEnum.SHOW, true)));
        }
        if (imageType.equals(ImageType.MAP) || imageType.equals(ImageType.U) || imageType.equals(ImageType.S) || imageType.equals(ImageType.S5)) {
            builder.addAction(NotificationActionTypeEnum.DDET.getIcon(),
                    NotificationActionTypeEnum.DDET.getLabel(),
                    getPendingIntent(getActionBundle(NotificationActionTypeEnum.DDET, true)));
        }
        if (imageType.equals(ImageType.MAP)) {
            builder.addAction(NotificationActionTypeEnum.DRVR.getIcon(),
                    NotificationActionTypeEnum.DRVR.getLabel(),
                    getPendingIntent(getActionBundle(NotificationActionTypeEnum.DRVR, true)));
        }
        if (!(imageType.equals(ImageType.MAP) || imageType.equals(ImageType.U) || imageType.equals(ImageType.S) || imageType.equals(ImageType.S5))) {
            builder.addAction(NotificationActionTypeEnum.HOME.getIcon(),
                    NotificationActionTypeEnum.HOME.getLabel(),
                    getPendingIntent(getActionBundle(NotificationActionTypeEnum.HOME, true)));
        }
        return builder;
    }

}

// Stand-in for io.realm.com_rb_notifykeeper_model_NoteRealmProxyInterface, which Realm's annotation
// processor generates from model/Note.java: the accessors a managed proxy would override.
package io.realm;

public interface com_rb_notifykeeper_model_NoteRealmProxyInterface {
    String realmGet$bigContentTitle();
    byte[] realmGet$bigPicture();
    String realmGet$bigText();
    String realmGet$extraProgress();
    Boolean realmGet$extraProgressIndeterminate();
    String realmGet$extraProgressMax();
    Boolean realmGet$extraShowWhen();
    String realmGet$key();
    byte[] realmGet$largeIcon();
    Long realmGet$noteID();
    int realmGet$notificationID();
    Boolean realmGet$ongoing();
    String realmGet$packageName();
    Long realmGet$postTime();
    byte[] realmGet$smallIcon();
    String realmGet$subText();
    String realmGet$summaryText();
    String realmGet$tag();
    String realmGet$text();
    String realmGet$textLines();
    String realmGet$tickerText();
    String realmGet$title();
    Boolean realmGet$undead();
    Long realmGet$when();
    void realmSet$bigContentTitle(String bigContentTitle);
    void realmSet$bigPicture(byte[] bigPicture);
    void realmSet$bigText(String bigText);
    void realmSet$extraProgress(String extraProgress);
    void realmSet$extraProgressIndeterminate(Boolean extraProgressIndeterminate);
    void realmSet$extraProgressMax(String extraProgressMax);
    void realmSet$extraShowWhen(Boolean extraShowWhen);
    void realmSet$key(String key);
    void realmSet$largeIcon(byte[] largeIcon);
    void realmSet$noteID(Long noteID);
    void realmSet$notificationID(int notificationID);
    void realmSet$ongoing(Boolean ongoing);
    void realmSet$packageName(String packageName);
    void realmSet$postTime(Long postTime);
    void realmSet$smallIcon(byte[] smallIcon);
    void realmSet$subText(String subText);
    void realmSet$summaryText(String summaryText);
    void realmSet$tag(String tag);
    void realmSet$text(String text);
    void realmSet$textLines(String textLines);
    void realmSet$tickerText(String tickerText);
    void realmSet$title(String title);
    void realmSet$undead(Boolean undead);
    void realmSet$when(Long when);
}

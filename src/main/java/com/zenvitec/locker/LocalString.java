/*
 * Looks up fixed user-facing messages in Korean, Japanese, Traditional Chinese for Taiwan or
 * English, choosing by the device's default locale. A static block fills one shared map before any
 * lookup. localize tries the language-prefixed key first and the bare key second, so the English
 * entries act as the fallback for every other language.
 */
package com.zenvitec.locker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalString {

    /**
     * Shared and filled only by the static block. Each message key has up to four entries, and the
     * bare-key entry is the English fallback.
     */
    private static Map<String, String> translations = new HashMap<>();

    static {
        // hard-coded translations, keyed by "<language>_<key>" with the plain key as fallback
        translations.put("ko_cpi", "앱설치하기");
        translations.put("ko_already_participated", "최근에 참여 완료한 광고입니다.");
        translations.put("ko_participate_completed", "시청 완료 !");
        translations.put("ko_network_error_retry", "네트워크 오류 : 다시 시도해주세요.");
        translations.put("ko_network_error_close_and_retry", "현재 네트워크 오류로 컨텐츠를 불러올 수 없습니다.\n\n종료 버튼을 누른 후 다시 시도해주세요.");
        translations.put("ko_player_error_cannot_play", "일시적인 오류로 인해 재생할 수 없습니다.\n잠시 후 다시 시도해주세요.");
        translations.put("ko_network_error_cannot_play", "네트워크 오류로 재생할 수 없습니다.");
        translations.put("ko_network_error_cannot_play_retry", "네트워크 오류로 재생할 수 없습니다.\n잠시 후 다시 시도해주세요.");
        translations.put("ko_network_error_not_connected", "네트워크에 연결되어 있지 않습니다.\n네트워크 연결을 확인 후 다시 시도해주세요.");
        translations.put("ko_network_error_participate_failed", "현재 네트워크가 응답하지 않습니다.\n잠시 후 다시 참여해주세요.");

        translations.put("ja_cpi", "インストール");
        translations.put("ja_already_participated", "最近参加完了した広告です。");
        translations.put("ja_participate_completed", "視聴完了 !");
        translations.put("ja_network_error_retry", "ネットワークエラー：再度お試しください。");
        translations.put("ja_network_error_close_and_retry", "ネットワーク不安定でコンテンツの読み込みが難しいです。\n\n終了”ボタンをクリックし、再度お試しください。");
        translations.put("ja_player_error_cannot_play", "一時的なエラーが生じました。\n時間をおいて再度ご参加ください。");
        translations.put("ja_network_error_cannot_play", "ネットワークエラーで再生できません。");
        translations.put("ja_network_error_cannot_play_retry", "ネットワークエラーで再生できません。\n時間をおいて再度ご参加ください。");
        translations.put("ja_network_error_not_connected", "ネットワークが繋がっていません。\nネットワークをもう一度ご確認ください。");
        translations.put("ja_network_error_participate_failed", "今、ネットワークの送信に問題が生じました。\n時間をおいて再度お試しください。");

        translations.put("zh-tw_cpi", "安裝");
        translations.put("zh-tw_already_participated", "最近參與完成的廣告");
        translations.put("zh-tw_participate_completed", "觀看完畢 !");
        translations.put("zh-tw_network_error_retry", "連線錯誤：請再試一次。");
        translations.put("zh-tw_network_error_close_and_retry", "現在因為伺服器連接錯誤暫時無法觀看文章。\n\n請按下結束按鈕後再重新試試看。");
        translations.put("zh-tw_player_error_cannot_play", "暫時發生錯誤導致影片無法播放。\n請稍後再試。");
        translations.put("zh-tw_network_error_cannot_play", "網路連結發生錯誤。");
        translations.put("zh-tw_network_error_cannot_play_retry", "網路連結發生錯誤。\n請稍後再試。");
        translations.put("zh-tw_network_error_not_connected", "無法連結網路，\n請確認連線正常後後再試。");
        translations.put("zh-tw_network_error_participate_failed", "現在網路連線無回應。\n請稍後再試。");

        // Bare keys with no language prefix. localize reaches these whenever the prefixed lookup
        // misses, for example on French or Simplified Chinese devices.
        translations.put("cpi", "Install");
        translations.put("already_participated", "You already participated in this campaign recently.");
        translations.put("participate_completed", "Completed !");
        translations.put("network_error_retry", "Network error : Please try again.");
        translations.put("network_error_close_and_retry", "An network error occurred loading this content.\n\nPlease press the close button and try again.");
        translations.put("player_error_cannot_play", "The video cannot be played due to a temporary error.\nPlease try again later.");
        translations.put("network_error_cannot_play", "The video cannot be played due to a network error.");
        translations.put("network_error_cannot_play_retry", "The video cannot be played due to a network error.\nPlease try again later.");
        translations.put("network_error_not_connected", "You are not connected to a network.\nPlease check your connection and try again.");
        translations.put("network_error_participate_failed", "The network is not responding.\nPlease try again later.");
    }

    /**
     * Returns null when keyName has neither a prefixed nor a bare entry. Examples: on ko_KR, "cpi"
     * becomes "ko_cpi" and hits the Korean entry; on en_US, "en_cpi" misses and the bare "cpi"
     * gives "Install"; on zh_CN, "zh_cpi" misses and English is used.
     */
    static String localize(String keyName) {
        String lang = Locale.getDefault().getLanguage();
        // Traditional Chinese for Taiwan is keyed by "zh-tw"
        if (lang.equals("zh") && Locale.getDefault().getCountry().equals("TW")) {
            lang = "zh-tw";
        }
        // Locale.US keeps the formatting independent of the device locale; the result is lang, an
        // underscore, then the key.
        String combined = String.format(Locale.US, "%s_%s", lang, keyName);

        String value = translations.get(combined);
        if (value == null) {
            value = translations.get(keyName);
        }
        return value;
    }
}

package co.zenletor.offers;

/**
 * Kinds of coupon. The trailing comments name each kind in Japanese.
 */
public enum OffersCouponType {
    OffersCouponTypeCodeUnknown, //未知
    OffersCouponTypeCodeIdentification, //本人証明
    OffersCouponTypeCodeStamp, //スタンプ
    OffersCouponTypeCodeTap, //タップ
    OffersCouponTypeCodeGesture, //ジェスチャー
    OffersCouponTypeCodeShow, //画面提示
    OffersCouponTypeCodeCustom, //顧客定義
}

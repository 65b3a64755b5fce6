// Stand-in for XBanner's SimpleBannerInfo (com.stx.xhb.androidx, not served).
package com.stx.xhb.androidx.entity;

public abstract class SimpleBannerInfo implements BaseBannerInfo {
    @Override
    public String getXBannerTitle() {
        return null;
    }
}

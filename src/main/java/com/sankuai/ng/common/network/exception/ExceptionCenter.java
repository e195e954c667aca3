/*
 * Maps the error code of an ApiException to a category, a handled flag and, for most codes, a
 * notification posted on RxBus so other parts of the app can react. It mutates the exception it
 * receives and returns nothing. Callers must therefore invoke it before reading getErrorType,
 * isHandle or getErrorMsg if they want the mapped values. Codes with no case leave the exception
 * as it was.
 */
package com.sankuai.ng.common.network.exception;

import com.sankuai.ng.common.network.event.AccountIsKickEvent;
import com.sankuai.ng.common.network.event.AccountIsLogoutEvent;
import com.sankuai.ng.common.network.event.AccountIsUnbindEvent;
import com.sankuai.ng.common.network.event.ConfigNotMatchEvent;
import com.sankuai.ng.common.network.event.CurrentPosUnbindEvent;
import com.sankuai.ng.common.network.event.DiskFullEvent;
import com.sankuai.ng.common.network.event.EnvConflictEvent;
import com.sankuai.ng.common.network.event.LoginFailedEvent;
import com.sankuai.ng.common.network.event.MasterPosUnbindEvent;
import com.sankuai.ng.common.network.event.NeedBuyEvent;
import com.sankuai.ng.common.network.event.OrderVersionExpireEvent;
import com.sankuai.ng.common.network.event.PermissionDeniedEvent;
import com.sankuai.ng.common.network.event.PosVersionHighEvent;
import com.sankuai.ng.common.network.event.PosVersionLowEvent;
import com.sankuai.ng.common.network.event.ShortCountSwitchOffEvent;
import com.sankuai.ng.common.network.event.TimeNotSyncEvent;
import com.sankuai.ng.rxbus.RxBus;

/**
 * 异常处理中心.
 */
public final class ExceptionCenter {
    /**
     * Static-only helper that cannot be instantiated.
     */
    private ExceptionCenter() {
    }

    /**
     * 异常辅助处理.
     */
    public static void handleException(ApiException apiException) {
        // Within each case the category is set before any event is built, so events that copy
        // getErrorMsg receive the new category's default text when the exception has no message of
        // its own.
        switch (apiException.getErrorCode()) {
            case ErpCommonErrorCode.CODE_LOGIN_INVALID:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new LoginFailedEvent(apiException.getErrorMsg()));
                break;
            // The handled flag is left at whatever value it already had.
            case ErpCommonErrorCode.CODE_PERMISSION_DENIED:
                apiException.errorType(ErrorType.PERMISSION_DENIED);
                RxBus.getInstance().post(new PermissionDeniedEvent());
                break;
            // Explicitly clears the handled flag and keeps the current category.
            case ErpCommonErrorCode.CODE_TIME_NOT_SYNC:
                apiException.setHandle(false);
                RxBus.getInstance().post(new TimeNotSyncEvent());
                break;
            // These cases only reclassify the exception as NETWORK and keep the server's message,
            // unlike 50000 and 50200 below.
            case ErpCommonErrorCode.CODE_SERVER_LIMTING:
            case ErpCommonErrorCode.CODE_SERVER_FUSE:
            case ErpCommonErrorCode.CODE_SERVER_TIMEOUT:
                apiException.errorType(ErrorType.NETWORK);
                break;
            // Resets the category to BUSINESS, which matters if the caller changed it before this
            // call.
            case ErpCommonErrorCode.CODE_SERVER_ERROR:
            case ErpCommonErrorCode.CODE_INVALID_REQUEST:
            case ErpCommonErrorCode.CODE_INVALID_PARAMS:
                apiException.errorType(ErrorType.BUSINESS);
                break;
            // Version events receive the exception itself, already marked handled and typed
            // VERSION.
            case ErpCommonErrorCode.CODE_VERSION_CHECK_LOW:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.VERSION);
                RxBus.getInstance().post(new PosVersionLowEvent(apiException));
                break;
            case ErpCommonErrorCode.CODE_VERSION_CHECK_HIGH:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.VERSION);
                RxBus.getInstance().post(new PosVersionHighEvent(apiException));
                break;
            // Overwrites any server message with the DISK_FULL default, so getErrorMsg returns
            // that text from here on.
            case ErpCommonErrorCode.CODE_DISK_FULL:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.DISK_FULL);
                apiException.errorMsg(ErrorType.DISK_FULL.getErrorMsg());
                RxBus.getInstance().post(new DiskFullEvent());
                break;
            // An environment conflict is categorised as a login failure.
            case ErpCommonErrorCode.CODE_ENV_CONFLICT:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new EnvConflictEvent());
                break;
            case ErpCommonErrorCode.CODE_CONFIG_NOT_MATCH:
                apiException.errorType(ErrorType.CONFIG_ERROR);
                apiException.setHandle(true);
                RxBus.getInstance().post(new ConfigNotMatchEvent());
                break;
            // Like this one, codes 7039, 7019, 11107, 11108 and 7020 below mark the exception
            // handled, set LOGIN_INVALID and post a dedicated event that carries no message.
            case ErpCommonErrorCode.CODE_ACCOUNT_IS_KICK:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new AccountIsKickEvent());
                break;
            case ErpCommonErrorCode.CODE_SHORT_COUNT_SWITCH_OFF:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new ShortCountSwitchOffEvent());
                break;
            case ErpCommonErrorCode.CODE_ACCOUNT_IS_UNBIND:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new AccountIsUnbindEvent());
                break;
            case ErpCommonErrorCode.CODE_CURRENT_POS_UNBIND:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new CurrentPosUnbindEvent());
                break;
            case ErpCommonErrorCode.CODE_MASTER_POS_UNBIND:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new MasterPosUnbindEvent());
                break;
            // Five purchase codes share one NeedBuyEvent that carries only the message text, so
            // subscribers cannot tell which code triggered it.
            case ErpCommonErrorCode.CODE_NEED_BUY_NOT_BUY:
                // fall through
            case ErpCommonErrorCode.CODE_NEED_BUY_TIMEOUT:
                // fall through
            case ErpCommonErrorCode.CODE_NEED_BUY_LS_NOT_BUY:
                // fall through
            case ErpCommonErrorCode.CODE_NEED_BUY_LS_TIMEOUT:
                // fall through
            case ErpCommonErrorCode.CODE_NEED_BUY_CLOSED:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.NEED_BUY);
                RxBus.getInstance().post(new NeedBuyEvent(apiException.getErrorMsg()));
                break;
            case ErpCommonErrorCode.CODE_ACCOUNT_IS_LOGOUT:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.LOGIN_INVALID);
                RxBus.getInstance().post(new AccountIsLogoutEvent());
                break;
            // Besides setting NETWORK, these cases replace the server message with the NETWORK
            // default.
            case ErpCommonErrorCode.CODE_REQUEST_SERVER_TIMEOUT:
                // fall through
            case ErpCommonErrorCode.CODE_SERVER_LIMTING_HOST:
                apiException.errorType(ErrorType.NETWORK);
                apiException.errorMsg(ErrorType.NETWORK.getErrorMsg());
                break;
            // Both order-version codes stay BUSINESS but are marked handled and forward the
            // exception to subscribers.
            case ErpCommonErrorCode.CODE_ORDER_VERSION_EXPIRE_1003:
                // fall through
            case ErpCommonErrorCode.CODE_ORDER_VERSION_EXPIRE_1021:
                apiException.setHandle(true);
                apiException.errorType(ErrorType.BUSINESS);
                RxBus.getInstance().post(new OrderVersionExpireEvent(apiException));
                break;

            // Unknown codes, including the default -1, leave the exception unchanged.
            default:
                break;
        }
    }
}

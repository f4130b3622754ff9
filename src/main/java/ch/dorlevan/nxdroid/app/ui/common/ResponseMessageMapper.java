/*
 * Turns a server response status from Types.HttpResponse into the string resource id of a message
 * for the user, through one static lookup that keeps no state. Each listed status has its own
 * text, ResponseOk included, so the result is not always an error message.
 */
package ch.dorlevan.nxdroid.app.ui.common;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * Maps a HttpResponse to a string.
 *
 */
public final class ResponseMessageMapper {

    /**
     * Get a message string from a HttpResponse.
     *
     * @param response  the response, never null.
     * @return resource id of the message, never null.
     */
    public static Integer toMessageRes(Types.HttpResponse response) {
        // Switching on a null enum value throws NullPointerException, so callers must pass a real
        // status. The int resource id is boxed into an Integer, so the result is never null.
        switch (response) {
            case ResponseOk:
                return R.string.ok;
            case ResponseUnauthorized:
                return R.string.error_unauthorized;
            case ResponseUnknown:
                return R.string.error_unknown;
            case ResponseInvalidXml:
                return R.string.error_invalid_xml;
            case ResponseInvalidInstallId:
                return R.string.error_invalid_install_id;
            case ResponseTooManyRegisteredUsers:
                return R.string.error_too_many_registered_users;
            case ResponseUserProfileIncompatiblity:
                return R.string.error_incomptability_user_profile;
            case ResponseMissingMessages:
                return R.string.error_missing_messages;
            case ResponseInvalidAccessToCompany:
                return R.string.error_invalid_access_to_company;
            case ResponseUserBlacklisted:
                return R.string.error_blacklisted;
            case ResponseUnsupportedDevice:
                return R.string.error_unsupported_device;
            case ResponseUnsupportedOperator:
                return R.string.error_unsupported_operator;
            case ResponseServerNotAvailable:
                return R.string.error_server_not_available;
            case ResponseServerTemporarilyUnavailable:
                return R.string.error_server_temporarily_unavailable;
            case ResponseInvalidRequest:
                return R.string.error_server_invalid_request;
            case ResponseNotFound:
                return R.string.error_server_not_found;
            case ResponseInternalServerException:
                return R.string.error_server_internal_server_exception;
            // Any constant not named above lands here and gets the generic error_code text, so a
            // status without its own case still shows a message.
            default:
                return R.string.error_code;
        }
    }
}

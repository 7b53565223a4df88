/*
 * Keeps pending invitations in SharedPreferences as a set of JSON strings under a single key.
 * saveInvitations replaces the stored set, and getInvitations rebuilds DTOs from every entry. The
 * two lookups scan the same set for an entry whose inviteId matches, ignoring case. Entries that
 * fail to parse are printed and skipped rather than aborting a read.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;

public class InvitationsPersistence_DAL {


    public static String INVITATIONS_PREFS = "invite_prefs";
    public static String INVITATIONS_KEY = "invitationsList";

    /**
     * clear() removes every key in the given preferences, not just INVITATIONS_KEY, before the set
     * is written, and commit writes synchronously. Invitations whose JSON text is identical
     * collapse into one entry.
     */
    public static void saveInvitations(List<Invitation_DTO> invitations, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();

        Set<String> invitationsJSONSet = new HashSet<>();
        for (Invitation_DTO invite : invitations) {
            invitationsJSONSet.add(invite.getJSONObject().toString());
        }
        editor.putStringSet(InvitationsPersistence_DAL.INVITATIONS_KEY, invitationsJSONSet);
        editor.commit();
    }

    /**
     * Order is not kept because the entries come from a set. Each DTO is built as an anonymous
     * subclass whose initializer calls decode on the parsed object.
     */
    public static List<Invitation_DTO> getInvitations(SharedPreferences pref) {
        Set<String> invitationsJSONSet = pref.getStringSet(InvitationsPersistence_DAL.INVITATIONS_KEY, new HashSet<String>());
        List<Invitation_DTO> invitations = new ArrayList<>();

        for (String inviteStr : invitationsJSONSet) {
            try {
                JSONObject object = new JSONObject(inviteStr);
                Invitation_DTO invitationDTO = new Invitation_DTO() {{
                    decode(object);
                }};
                invitations.add(invitationDTO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return invitations;
    }

    /**
     * Entries without an inviteId throw inside the loop and are skipped. A null inviteId never
     * matches, because equalsIgnoreCase returns false for null.
     */
    public static boolean hasInvitationWithId(String inviteId, SharedPreferences pref) {
        Set<String> invitationsJSONSet = pref.getStringSet(InvitationsPersistence_DAL.INVITATIONS_KEY, new HashSet<String>());

        for (String inviteStr : invitationsJSONSet) {
            try {
                JSONObject object = new JSONObject(inviteStr);
                String inviteId_ = object.getString("inviteId");
                if(inviteId_.equalsIgnoreCase(inviteId)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first match in the set's iteration order, or null when none matches.
     */
    public static Invitation_DTO getInvitationWithId(String inviteId, SharedPreferences pref) {
        Set<String> invitationsJSONSet = pref.getStringSet(InvitationsPersistence_DAL.INVITATIONS_KEY, new HashSet<String>());
        for (String inviteStr : invitationsJSONSet) {
            try {
                JSONObject object = new JSONObject(inviteStr);
                String inviteId_ = object.getString("inviteId");
                if(inviteId_.equalsIgnoreCase(inviteId)){
                    return new Invitation_DTO(){{
                        decode(object);
                    }};
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

// Stand-in for the Appboy SDK's in-app message type (not served by any registry here): the
// message handed to an IInAppMessageManagerListener. This stand-in receives none, so it has no
// members.
package com.appboy.models;

public interface IInAppMessage {
}

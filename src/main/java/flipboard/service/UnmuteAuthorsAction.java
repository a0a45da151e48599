/*
 * A User.StateChange that removes the given authors from the muted authors kept in the user's
 * state.
 */
package flipboard.service;

import java.util.List;

import flipboard.model.UserState;

/**
 * Takes authors off the user's muted authors (in the user state).
 */
public class UnmuteAuthorsAction implements User.StateChange {
    private final User user;
    private final List<UserState.MutedAuthor> authors;

    public UnmuteAuthorsAction(User user, List<UserState.MutedAuthor> authors) {
        this.user = user;
        this.authors = authors;
    }

    @Override
    public boolean apply() {
        // Returns false when there is no state or no inner state, so User.updateState leaves the
        // modified flag alone; otherwise UserState.unmuteAuthors decides.
        return user.state != null && user.state.state != null && user.state.unmuteAuthors(authors);
    }
}

// Stand-in for media3-transformer's EditedMediaItemSequence (media3-transformer is not served here): edited
// media items played one after another, with the track types (C.TRACK_TYPE_*) the sequence carries.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;
    public final Set<Integer> trackTypes;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems, Set<Integer> trackTypes) {
        this.editedMediaItems = editedMediaItems;
        this.trackTypes = trackTypes;
    }

    public static final class Builder {
        private final Set<Integer> trackTypes;
        private final List<EditedMediaItem> items = new ArrayList<>();

        public Builder(Set<Integer> trackTypes) {
            this.trackTypes = Collections.unmodifiableSet(new LinkedHashSet<>(trackTypes));
        }

        public Builder addItem(EditedMediaItem item) {
            items.add(item);
            return this;
        }

        /**
         * A sequence with no items builds here, while media3's EditedMediaItemSequence requires at
         * least one item.
         */
        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(
                    Collections.unmodifiableList(new ArrayList<>(items)), trackTypes);
        }
    }
}

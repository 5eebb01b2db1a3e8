/*
 * Builds, once per process, the fixed catalog tree the app browses: a list of root categories,
 * each holding named categories, each holding galleries. Every gallery takes its title from a
 * string resource, its albums from hard-coded Album values and its cover from a drawable resource.
 * A single eager instance holds the tree; getCategories builds it on the first call and returns
 * the same list after that. Every gallery goes in through Category.addGallery, so a gallery picks
 * up its category's subtitle as it stands when the gallery is added.
 */
package com.lannedor.vktattoo.data;

import android.content.Context;

import com.lannedor.vktattoo.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryConfig {
    /**
     * Created when the class is initialized, so getInstance needs no null check and every caller
     * shares one categories cache.
     */
    private static final CategoryConfig instance = new CategoryConfig();
    /**
     * Null until the first getCategories call, then the built tree. Callers receive this list by
     * reference, so any change one caller makes to it is seen by every later caller.
     */
    private List<RootCategory> categories;

    public static CategoryConfig getInstance() {
        return instance;
    }

    /**
     * Returns the cached tree whenever one exists and ignores the context passed in; otherwise it
     * resolves every title through this context. Because of the cache, titles keep the language of
     * the first caller's resources: if the first call came while the device used one locale and
     * the locale later changes, later calls still return the earlier strings.
     */
    public List<RootCategory> getCategories(Context context) {
        if(categories != null){
           return categories;
        }

        // Capacity 2 matches the two root categories added just below. The list is stored in the
        // field before it is filled, so it is already the cached object while the rest of this
        // method builds it.
        categories = new ArrayList<RootCategory>(2);

        //ROOT
        RootCategory tattoos = new RootCategory(context.getString(R.string.tattoos));
        RootCategory sketches = new RootCategory(context.getString(R.string.sketches));

        // The order of these adds fixes the order of the roots in the returned list: tattoos at
        // index 0, sketches at index 1.
        categories.add(tattoos);
        categories.add(sketches);

                //TATTOOS
                Category bodyParts = new Category(context.getString(R.string.body_parts));
                // Each category is attached to its root before any gallery goes in.
                // Category.addGallery copies the category's subtitle at the moment a gallery is
                // added, so a subtitle set on the category only reaches galleries added after it
                // is set.
                tattoos.addCategory(bodyParts);
                        //BODY PARTS

                        bodyParts.addGallery(new Gallery(context.getString(R.string.hip), new Album(26776509L, 172416745), R.drawable.a09h2fuvhlt0));
                        // A single Album goes through the Gallery constructor that starts a
                        // growable list holding just that album.
                        bodyParts.addGallery(new Gallery(context.getString(R.string.side), new Album(26776509L, 171045370), R.drawable.ab9d0glqzll4));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.head), new Album(26776509L, 171047980), R.drawable.abuso2gypy0q));
                        // An Album array makes a gallery whose album list is a fixed-size view
                        // over the array, here of length 2. Calling addAlbum on such a gallery
                        // throws UnsupportedOperationException, because the list comes from
                        // Arrays.asList.
                        bodyParts.addGallery(new Gallery(context.getString(R.string.breast), new Album[]{
                                new Album(26776509L, 171312338),
                                new Album(26776509L, 171101885)
                        }, R.drawable.aoh7dfckerg0));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.stomach), new Album(26776509L, 171112259), R.drawable.aao9ulfldzto));
                        // Albums in one gallery may differ in their first Album value; the gallery
                        // keeps them in array order and does nothing else with them.
                        bodyParts.addGallery(new Gallery(context.getString(R.string.wrist), new Album[]{new Album(26776509L, 171495518),
                                new Album(24290125L, 128723055)}, R.drawable.a8_bowbmlyz8));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.collarbone), new Album(26776509L, 171408470), R.drawable.aamxjj9_epxy));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.knees), new Album(26776509L, 179994755), R.drawable.abyunpzygaum));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.face), new Album(26776509L, 171152465), R.drawable.a6gp5i45yrlu));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.elbows), new Album(26776509L, 179988962), R.drawable.ahmdkicuhbtq));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.legs), new Album[]{new Album(26776509L, 171314508),
                                new Album(24290125L, 137147981)}, R.drawable.aipggvfn3mg8));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.fingers), new Album(24290125L, 128726420), R.drawable.am_59ce0886));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.shoulder), new Album(26776509L, 171315075), R.drawable.a3nqkfvfxf0s));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.loin), new Album(26776509L, 171453806), R.drawable.a9x2lldiohyi));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.foream), new Album(26776509L, 171452937), R.drawable.aadtcapzyxa));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.hands_full), new Album[]{new Album(26776509L, 171152703),
                                new Album(24290125L, 128729783)}, R.drawable.aju9wfl_q74g));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.hands), new Album(26776509L, 171411083), R.drawable.aaffmhyeeylu));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.back), new Album[]{new Album(26776509L, 171309674),
                                new Album(26776509L, 178676511)}, R.drawable.amcs0v_ilpo));
                        bodyParts.addGallery(new Gallery(context.getString(R.string.feet), new Album(26776509L, 172423677), R.drawable.a9av6wsv4pow));
                        // Galleries keep insertion order, since Category stores them in an
                        // ArrayList. After this line bodyParts holds 20 galleries, from hip down
                        // to neck.
                        bodyParts.addGallery(new Gallery(context.getString(R.string.neck), new Album(26776509L, 171315496), R.drawable.amz_7pjwtptw));

                //END BODY PARTS

                Category styles = new Category(context.getString(R.string.styles));
                // Second category under the tattoos root. It is attached before its galleries, as
                // bodyParts is.
                tattoos.addCategory(styles);


                //TATTOOS<->STYLE
                        styles.addGallery(new Gallery(context.getString(R.string.artbrut), new Album(26776509L, 175898108), R.drawable.ayvlbrcnmeom));
                        styles.addGallery(new Gallery(context.getString(R.string.photoshop_style), new Album(26776509L, 172994412), R.drawable.asvq3ohrh5m0));
                        styles.addGallery(new Gallery(context.getString(R.string.biomechanics), new Album(26776509L, 148633372), R.drawable.a76jmph6aula));
                        styles.addGallery(new Gallery(context.getString(R.string.blackwork), new Album(26776509L, 157513890), R.drawable.ai99_rmmrvt0));
                        // Mixing literals with and without the L suffix changes nothing: a plain
                        // int literal widens to the long the Album arguments take, as long as it
                        // fits in an int.
                        styles.addGallery(new Gallery(context.getString(R.string.graphics), new Album(26776509L, 170790505L), R.drawable.axw9apxjzg9q));
                        styles.addGallery(new Gallery(context.getString(R.string.dotwork), new Album(26776509L, 157202696L), R.drawable.azjxspzdfugm));
                        styles.addGallery(new Gallery(context.getString(R.string.mandala), new Album(26776509L, 172416846L), R.drawable.ap2xjm9wodr8));
                        styles.addGallery(new Gallery(context.getString(R.string.letters), new Album[]{new Album(26776509L, 139347539),
                                new Album(24290125L, 128724553)}, R.drawable.aoptchtgnaee));
                        styles.addGallery(new Gallery(context.getString(R.string.newschool), new Album(26776509L, 172434817), R.drawable.asub9gdelnds));
                        styles.addGallery(new Gallery(context.getString(R.string.realism), new Album(26776509L, 170837296L), R.drawable.alypn7ce0ms8));
                        styles.addGallery(new Gallery(context.getString(R.string.tradition), new Album(26776509L, 170884114L), R.drawable.aqzb5txzun34));
                        styles.addGallery(new Gallery(context.getString(R.string.tribal), new Album(26776509L, 171605689L), R.drawable.antzgjwgvrii));
                        styles.addGallery(new Gallery(context.getString(R.string.trashpolka), new Album(26776509L, 170968318L), R.drawable.altjn5oh5wfc));
                        styles.addGallery(new Gallery(context.getString(R.string.chicano), new Album(26776509L, 170968738L), R.drawable.aomqojmquwdc));
                        styles.addGallery(new Gallery(context.getString(R.string.ethnic), new Album(26776509L, 171019798L), R.drawable.a1rlc0ocyeei));
                        // The styles category ends with 16 galleries, from artbrut to japan.
                        styles.addGallery(new Gallery(context.getString(R.string.japan), new Album(26776509L, 171022353L), R.drawable.aicatfncsdx8));


                //END TATTOOS<->STYLE

                Category themed = new Category(context.getString(R.string.themed));
                // Third and last category under the tattoos root.
                tattoos.addCategory(themed);

                //TATTOOS<->THEMED
                        themed.addGallery(new Gallery(context.getString(R.string.angels), new Album(24290125L, 128721523L), R.drawable.am_f6547b96));
                        themed.addGallery(new Gallery(context.getString(R.string.dragons), new Album(24290125L, 128722488L), R.drawable.am_cf5eb0ee));
                        themed.addGallery(new Gallery(context.getString(R.string.animals), new Album[]{new Album(26776509L, 172476673L),
                                new Album(24290125L, 128722819)}, R.drawable.aqxdxcucegga));
                        themed.addGallery(new Gallery(context.getString(R.string.starwars), new Album(26776509L, 171775755L), R.drawable.aj6vts5mif48));
                        themed.addGallery(new Gallery(context.getString(R.string.sea), new Album(26776509L, 172493097L), R.drawable.akp3lzvpxaca));
                        themed.addGallery(new Gallery(context.getString(R.string.cartoons), new Album(24290125L, 128724241L), R.drawable.am_7a7a365d));
                        themed.addGallery(new Gallery(context.getString(R.string.portraits), new Album(29973665L, 146079161), R.drawable.aw5n5p6fnwco));
                        themed.addGallery(new Gallery(context.getString(R.string.birdsand), new Album(24290125L, 128727292L), R.drawable.am_008dfeb6));
                        themed.addGallery(new Gallery(context.getString(R.string.religious), new Album[]{new Album(26776509L, 176249376),
                                new Album(24290125L, 128729297)}, R.drawable.aciqsknahqne));
                        themed.addGallery(new Gallery(context.getString(R.string.ultraviolet), new Album(26776509L, 172614481), R.drawable.adsfcc_oa4q));
                        themed.addGallery(new Gallery(context.getString(R.string.flowers), new Album[]{new Album(26776509L, 176246115),
                                new Album(24290125L, 128731625)}, R.drawable.a2wkge3ita4));
                        // The themed category ends with 12 galleries. Some use one Album and some
                        // use an array of two; both forms leave the gallery with a non-null album
                        // list.
                        themed.addGallery(new Gallery(context.getString(R.string.skulls), new Album(24290125L, 128731965), R.drawable.am_2ee37383));

              //END TATTOOS<->THEMED

        //END TATTOOS


                //SKETCHES
                Category themed2 = new Category (context.getString(R.string.themed));
                // The sketches root reuses R.string.themed for its first category, so both roots
                // show a category with the same title. They are separate Category objects with
                // their own gallery lists.
                sketches.addCategory(themed2);
                        themed2.addGallery(new Gallery(context.getString(R.string.eyes), new Album(34010064L, 176087693L), R.drawable.abt3xj9mkwhw));
                        themed2.addGallery(new Gallery(context.getString(R.string.girls), new Album(34010064L, 180739386L), R.drawable.arhbgg9wo3vs));
                        // Gallery titles such as dragons, animals and mandala repeat across roots
                        // while holding different albums. Nothing here relies on a title being
                        // unique within the tree.
                        themed2.addGallery(new Gallery(context.getString(R.string.dragons), new Album(34010064L, 150793354L), R.drawable.am_f529a23e));
                        themed2.addGallery(new Gallery(context.getString(R.string.animals), new Album(34010064L, 151480326L), R.drawable.afikvzuf0jmc));
                        themed2.addGallery(new Gallery(context.getString(R.string.evil), new Album(34010064L, 181889499L), R.drawable.am_b8759187));
                        themed2.addGallery(new Gallery(context.getString(R.string.indianshaida), new Album[]{new Album(34010064L, 189433086L),
                                new Album(34010064L, 187283535)}, R.drawable.am_596c831f));
                        themed2.addGallery(new Gallery(context.getString(R.string.mandala), new Album(34010064L, 180258521L), R.drawable.aroarvr7p3bc));
                        themed2.addGallery(new Gallery(context.getString(R.string.sea), new Album(34010064L, 151494898L), R.drawable.a27p8yg5hq8));
                        themed2.addGallery(new Gallery(context.getString(R.string.music), new Album(34010064L, 155944808L), R.drawable.am_0b5d5550));
                        themed2.addGallery(new Gallery(context.getString(R.string.folk), new Album(34010064L, 156173446L), R.drawable.ahrhjp0fooze));
                        themed2.addGallery(new Gallery(context.getString(R.string.insects), new Album(34010064L, 151773940L), R.drawable.am_c81da68e));
                        // An array holding one Album gives the gallery the same single album as
                        // the single-Album constructor would, but as a fixed-size list instead of
                        // a growable one.
                        themed2.addGallery(new Gallery(context.getString(R.string.birds), new Album[]{
                                new Album(34010064L, 150644702L)
                        }, R.drawable.azud3r33thok));
                        themed2.addGallery(new Gallery(context.getString(R.string.religious), new Album(34010064L, 181891188L), R.drawable.aq2ezmemstgu));
                        themed2.addGallery(new Gallery(context.getString(R.string.owls), new Album(34010064L, 150644623L), R.drawable.ayfy3pzzpwh8));
                        // A gallery can hold more than two albums; this one holds three, kept in
                        // array order.
                        themed2.addGallery(new Gallery(context.getString(R.string.flowers), new Album[]{
                                new Album(30331460L, 166577824L),
                                new Album(34010064L, 151008074L),
                                new Album(34010064L, 175622529L)}, R.drawable.axcrccoj2w28));
                        themed2.addGallery(new Gallery(context.getString(R.string.chicano), new Album[]{
                                new Album(30331460L, 166572531L),
                                new Album(34010064L, 154758776L)}, R.drawable.awxmajeccn3u));
                        themed2.addGallery(new Gallery(context.getString(R.string.sketchesforbreast), new Album[]{
                                new Album(30331460L, 166571672L),
                                new Album(34010064L, 173976557L)}, R.drawable.auv_rydykzvc));

                // Second category under the sketches root. Its galleries keep the order of the
                // calls below, 13 in all, from biomechanics to japan.
                Category styles2 = new Category(context.getString(R.string.stylesregions));
                sketches.addCategory(styles2);
                        styles2.addGallery(new Gallery(context.getString(R.string.biomechanics), new Album[]{
                                new Album(30331460L, 167165545L),
                                new Album(34010064L, 151046055L)}, R.drawable.adtvzn1cy_i));
                        styles2.addGallery(new Gallery(context.getString(R.string.east), new Album(34010064L, 151103251L), R.drawable.am_e0d211db));
                        styles2.addGallery(new Gallery(context.getString(R.string.graphics), new Album(34010064L, 180197716L), R.drawable.aqc5rx1n2kt8));
                        styles2.addGallery(new Gallery(context.getString(R.string.dotwork), new Album(34010064L, 181848634L), R.drawable.ajkejvkavics));
                        styles2.addGallery(new Gallery(context.getString(R.string.egypt), new Album(34010064L, 155198015L), R.drawable.acrbr7plt2xm));
                        styles2.addGallery(new Gallery(context.getString(R.string.celtic), new Album[]{
                                new Album(34010064L, 156172548L),
                                new Album(30331460L, 166687589L)}, R.drawable.ahkty2ltvjb4));
                        styles2.addGallery(new Gallery(context.getString(R.string.newschool), new Album(34010064L, 181886252L), R.drawable.am_2f839526));
                        styles2.addGallery(new Gallery(context.getString(R.string.oldschool), new Album[]{
                                new Album(30331460L, 167164536),
                                new Album(34010064L, 181240983)}, R.drawable.ai40wng8makg));
                        styles2.addGallery(new Gallery(context.getString(R.string.maori), new Album(34010064L, 176706253L), R.drawable.anlmulv1xg8g));
                        styles2.addGallery(new Gallery(context.getString(R.string.realism), new Album(34010064L, 175621465L), R.drawable.amn6n83bx7he));
                        styles2.addGallery(new Gallery(context.getString(R.string.trashpolka), new Album(34010064L, 175623332L), R.drawable.akds6crvbs4k));
                        // Both arguments of this first Album are plain int literals; they still
                        // compile because each fits in an int and widens to long.
                        styles2.addGallery(new Gallery(context.getString(R.string.letters), new Album[]{new Album(30331460, 167166208),
                                new Album(34010064L, 150514585L)}, R.drawable.aegf10bk94ie));
                        styles2.addGallery(new Gallery(context.getString(R.string.japan), new Album(34010064L, 175689525L), R.drawable.axkiaovguc6g));

                // Last category under the sketches root, with two galleries. With it, sketches
                // holds three categories and the whole tree six.
                Category flashAndIlustration = new Category (context.getString(R.string.flash_illustrated));
                sketches.addCategory(flashAndIlustration);
                        flashAndIlustration.addGallery(new Gallery(context.getString(R.string.flashset), new Album(34010064L, 179943763L), R.drawable.a36knq5ojjek));
                        flashAndIlustration.addGallery(new Gallery(context.getString(R.string.illustrated), new Album(34010064L, 151845556L), R.drawable.am_52ce7b8f));
        //END SKETCHES


        return categories;
    }
}

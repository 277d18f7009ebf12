<?php
// Installs WordPress without a browser and seeds what the app shows: page 6 holds the app's remote
// config (the asset config.json given as argument, app names marked " Live"), pages 10 and 11 are
// card pages, categories 2 and 3 hold posts with featured images (100 empty categories sort before
// them), and page 10 and post 20 have comments, one a reply.
$_SERVER['HTTP_HOST'] = 'localhost:8080';
$_SERVER['SERVER_NAME'] = 'localhost';
$_SERVER['SERVER_PORT'] = '8080';
$_SERVER['REQUEST_URI'] = '/';
$_SERVER['REQUEST_METHOD'] = 'GET';
define('WP_INSTALLING', true);
require '/usr/share/wordpress/wp-load.php';
require_once ABSPATH . 'wp-admin/includes/upgrade.php';
require_once ABSPATH . 'wp-admin/includes/media.php';
require_once ABSPATH . 'wp-admin/includes/file.php';
require_once ABSPATH . 'wp-admin/includes/image.php';

function wp_new_blog_notification($blog_title, $blog_url, $user_id, $password) {
}

wp_install('Dino World', 'admin', 'admin@localhost', true, '', 'admin-password');
global $wp_rewrite;
$wp_rewrite->set_permalink_structure('/index.php/%postname%/');
$wp_rewrite->flush_rules(false);
update_option('comment_moderation', 0);
update_option('comment_previously_approved', 0);
update_option('timezone_string', 'UTC');
wp_set_current_user(1);
foreach (get_posts(array('post_type' => 'any', 'post_status' => 'any', 'numberposts' => -1)) as $p) {
    wp_delete_post($p->ID, true);
}
foreach (get_comments() as $c) {
    wp_delete_comment($c->comment_ID, true);
}

function add_item($id, $type, $title, $content, $date, $extra = array()) {
    $id = wp_insert_post(array_merge(array(
        'import_id' => $id, 'post_type' => $type, 'post_status' => 'publish', 'post_title' => $title,
        'post_content' => $content, 'post_date' => $date, 'post_date_gmt' => $date,
        'comment_status' => 'open'), $extra), true);
    if (is_wp_error($id)) {
        fwrite(STDERR, $id->get_error_message() . "\n");
        exit(1);
    }
    return $id;
}

function section($head, $text, $image, $more = '') {
    return '<div class="abschnitt"><div class="kartenkopf">' . $head . '</div><div class="kartentext">'
        . $text . '</div><div class="kartenbild"><img src="http://localhost:8080/wp-content/uploads/'
        . $image . '" /></div>' . $more . '</div>' . "\n";
}

function featured_image($post, $name, $rgb) {
    $img = imagecreatetruecolor(1200, 800);
    imagefill($img, 0, 0, imagecolorallocate($img, $rgb[0], $rgb[1], $rgb[2]));
    $tmp = tempnam(sys_get_temp_dir(), 'dino') . '.png';
    imagepng($img, $tmp);
    $media = media_handle_sideload(array('name' => $name, 'tmp_name' => $tmp), $post);
    set_post_thumbnail($post, $media);
}

$config = json_decode(file_get_contents($argv[1]));
foreach ($config->dbitems as $lang) {
    $lang->appname .= ' Live';
}
add_item(6, 'page', 'Config', '<pre>' . json_encode($config, JSON_UNESCAPED_SLASHES | JSON_UNESCAPED_UNICODE) . '</pre>',
    '2024-01-01 08:00:00', array('comment_status' => 'closed'));
add_item(10, 'page', 'Dinosaurs',
    section('Tyrannosaurus', 'The tyrant lizard king lived 68 million years ago.', 'trex.png')
    . section('Raptors', 'Small and fast hunters with feathers.', 'raptor.png',
        '<a href="http://localhost:8080/index.php/?p=11">Read more</a>')
    . '<div class="abschnitt"><div class="kartenkopf">Stegosaurus</div><div class="kartentext">Plates on its back and a spiked tail.</div>'
    . '<div class="kartenbild"><img src="stego.png" /></div><div class="kartenbild">Egg<img src="egg.png" /></div>'
    . '<div class="referenz">Source: the local museum</div></div>',
    '2024-01-10 09:00:00');
add_item(11, 'page', 'Raptors',
    section('Velociraptor', 'About the size of a turkey.', 'raptor.png')
    . section('Deinonychus', 'Named for its terrible claw.', 'claw.png', '<div class="kartenbild">Egg<img src="egg.png" /></div>')
    . '<div class="abschnitt"><div class="kartenkopf">Compsognathus</div><div class="kartenbild"><img src="raptor.png" /></div></div>',
    '2024-01-11 09:00:00');

$news = wp_insert_term('News', 'category');
$events = wp_insert_term('Events', 'category');
for ($i = 1; $i <= 100; $i++) {
    wp_insert_term(sprintf('Archive %03d', $i), 'category');
}
$posts = array(
    array(20, 'Fossil found in the desert', 'A nearly complete skeleton was dug up.', $news, '2024-02-01 10:00:00', array(190, 140, 90)),
    array(21, 'New museum hall opens', 'The hall shows twelve skeletons.', $news, '2024-03-01 10:00:00', array(90, 120, 190)),
    array(22, 'Dino day for kids', 'Digging for bones in the sand pit.', $events, '2024-04-01 10:00:00', array(200, 90, 90)),
);
foreach ($posts as $p) {
    add_item($p[0], 'post', $p[1], '<p>' . $p[2] . '</p>', $p[4], array('post_category' => array($p[3]['term_id'])));
}
// After the posts, so that the images' own ids do not take theirs.
foreach ($posts as $p) {
    featured_image($p[0], 'post' . $p[0] . '.png', $p[5]);
}

function add_comment($post, $author, $text, $date, $parent = 0) {
    return wp_insert_comment(array('comment_post_ID' => $post, 'comment_author' => $author,
        'comment_author_email' => strtolower($author) . '@localhost', 'comment_content' => $text,
        'comment_approved' => 1, 'comment_parent' => $parent, 'comment_date' => $date, 'comment_date_gmt' => $date));
}
$first = add_comment(10, 'Anna', 'Great page about dinosaurs!', '2024-05-01 12:00:00');
add_comment(10, 'Ben', 'I agree, the raptors are best.', '2024-05-02 12:00:00', $first);
add_comment(20, 'Carl', 'What an amazing find.', '2024-05-03 12:00:00');
echo "seeded\n";

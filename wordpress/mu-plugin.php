<?php
/*
 * Plugin Name: Dino local site
 * Description: Lets the app post comments over REST without an account: approved at once, no
 * flood check, no mail.
 */
add_filter('rest_allow_anonymous_comments', '__return_true');
add_filter('pre_comment_approved', function ($approved) {
    return is_wp_error($approved) ? $approved : 1;
}, 99);
remove_action('check_comment_flood', 'check_comment_flood_db', 10);
add_filter('wp_is_comment_flood', '__return_false', 99);
add_filter('comment_flood_filter', '__return_false', 99);
add_filter('pre_wp_mail', '__return_false');
